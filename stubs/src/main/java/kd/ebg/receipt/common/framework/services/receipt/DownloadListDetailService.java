/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/** The details of the receipt tasks, kept in memory by task id. */
public class DownloadListDetailService {
    private final Map<Long, List<DownloadListDetail>> detailsByTask = new ConcurrentHashMap<>();

    public void save(long taskId, List<DownloadListDetail> details) {
        detailsByTask.put(taskId, new ArrayList<>(details));
    }

    public List<DownloadListDetail> selectByRefId(long taskId) {
        return new ArrayList<>(detailsByTask.getOrDefault(taskId, new ArrayList<>()));
    }
}
