/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.services.reconciliation;

/** The host's store of statement details; the plug-in only looks it up. */
public class ReconciliationDownloadListDetailService {
}
