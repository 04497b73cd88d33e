/*
 * Stand-in for the host platform, which is not to be had here: the shortest host that runs one
 * task of a bank login, account and date through the plug-in's handlers, first in PROCESSING,
 * then in DOWNLOADING.
 */
package standin;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.BankReconciliationDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.BankReconciliationFetchListImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class HostExample {
    public static final String BANK_VERSION = "CEB_DC";

    private static final List<IBankReceiptHandle> RECEIPT_HANDLERS =
            Arrays.asList(new BankReceiptFetchListImpl(), new BankReceiptDownloadImpl());

    private static final List<IBankReconciliationHandle> STATEMENT_HANDLERS =
            Arrays.asList(new BankReconciliationFetchListImpl(), new BankReconciliationDownloadImpl());

    /** Arguments: bank login id, account, date (yyyy-MM-dd), receipt or statement. */
    public static void main(String[] args) {
        if (args.length != 4 || !Arrays.asList("receipt", "statement").contains(args[3])) {
            System.err.println("usage: HostExample <bankLoginId> <accNo> <yyyy-MM-dd> receipt|statement");
            System.exit(2);
        }
        EBContext.getContext().setBankLoginID(args[0]);
        LocalDate transDate = LocalDateUtil.parserDate(args[2]);
        try {
            if ("receipt".equals(args[3])) {
                DownloadListTask task = new DownloadListTask(1L, args[0], BANK_VERSION, args[1], transDate);
                fetchReceipts(task);
                String dir = FileStorageUtil.getFileBakPathByAccNoAndDate(BANK_VERSION, args[1], args[2]);
                for (DownloadListDetail file : downloadReceipts(task)) {
                    System.out.println(file.getFileName() + " -> " + new File(dir, file.getFileName()).getAbsolutePath());
                }
            } else {
                ReconciliationInfo task = new ReconciliationInfo(1L, args[0], BANK_VERSION, args[1], transDate);
                String dir = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(BANK_VERSION, args[1], args[2]);
                for (ReconciliationDetail file : downloadStatements(task, fetchStatements(task))) {
                    System.out.println(file.getFileName() + " -> " + new File(dir, file.getFileName()).getAbsolutePath());
                }
            }
        } catch (RuntimeException e) {
            System.err.println("task failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /** PROCESSING: stores the task, runs the handler that takes it and stores the details it returns. */
    public static List<DownloadListDetail> fetchReceipts(DownloadListTask task) {
        SpringContextUtil.getBean(DownloadTaskService.class).save(task);
        List<DownloadListDetail> details = runReceiptHandler(new BankReceiptHandleRequest(task, TaskStatus.PROCESSING.getId()));
        storeReceiptDetails(task, details);
        return details;
    }

    /** The details are stored for the task with its id, account and date. */
    public static void storeReceiptDetails(DownloadListTask task, List<DownloadListDetail> details) {
        for (DownloadListDetail detail : details) {
            detail.setAccNo(task.getAccNo());
            detail.setTransDate(task.getTransDate());
        }
        SpringContextUtil.getBean(DownloadListDetailService.class).save(task.getId(), details);
    }

    /** DOWNLOADING: runs the handler that takes the task and returns the files it gives. */
    public static List<DownloadListDetail> downloadReceipts(DownloadListTask task) {
        return runReceiptHandler(new BankReceiptHandleRequest(task, TaskStatus.DOWNLOADING.getId()));
    }

    public static List<ReconciliationDetail> fetchStatements(ReconciliationInfo task) {
        return runStatementHandler(new BankReconciliationHandleRequest(task, TaskStatus.PROCESSING.getId(), null));
    }

    public static List<ReconciliationDetail> downloadStatements(ReconciliationInfo task, List<ReconciliationDetail> details) {
        return runStatementHandler(new BankReconciliationHandleRequest(task, TaskStatus.DOWNLOADING.getId(), details));
    }

    private static List<DownloadListDetail> runReceiptHandler(BankReceiptHandleRequest request) {
        for (IBankReceiptHandle handler : RECEIPT_HANDLERS) {
            if (handler.match(request)) {
                return handler.doBiz(request).getData();
            }
        }
        throw new ReceiptException("no handler takes the task in status " + request.getTaskStatus());
    }

    private static List<ReconciliationDetail> runStatementHandler(BankReconciliationHandleRequest request) {
        for (IBankReconciliationHandle handler : STATEMENT_HANDLERS) {
            if (handler.match(request)) {
                return handler.doBiz(request).getData();
            }
        }
        throw new ReceiptException("no handler takes the task in status " + request.getTaskStatus());
    }
}
