/*
 * Downloads and renames the statement files for one account and trade date once a task reaches the
 * DOWNLOADING stage. Each detail from the fetch step carries a JSON link. Its two IDs go to an
 * appointment query, which returns file name and path entries. For each entry the code triggers a
 * bank-side download, then pulls the archive into a local backup folder, by SFTP or through the
 * front proxy, depending on configuration. The task's files for that archive are then moved and
 * renamed to account_date_name and collected, and the task fails if nothing was collected.
 */
package kd.ebg.receipt.banks.ceb.dc.service.reconciliation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.ReceiptQueryInfo;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api.BankOFDReconciliationFileDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api.BankReconciliationFileAppointmentQueryImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationDownloadHandleImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * 光大银行对账单文件下载
 */
public class BankReconciliationDownloadImpl extends AbstractBankReconciliationDownloadHandleImpl implements IBankReconciliationHandle {
    //定义日志
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationDownloadImpl.class);
    /**
     * Returns true only when the task status equals the DOWNLOADING id. A null request or null
     * status yields false instead of an error.
     */
    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        if (request == null) {
            return false;
        }
        // The support check runs before the status check, so a login without statement support
        // throws even for tasks in other stages.
        if (!RequestContextUtils.isSupportReconciliation(EBContext.getContext().getBankLoginID())) {
            throw new ReceiptException(ResManager.loadKDString("该银行不支持对账单。", "BankReconciliationDownloadImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0]));
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * 对账单压缩包获取：
     * 根据fetch获取的文件信息查询压缩包，下载后将其中的文件按“账号_日期_文件名”重命名
     */
    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        //易宝账号
        String bankLoginId = request.getBankLoginId();
        //交易日期
        LocalDate transDate = request.getTransDate();
        //交易日期String
        String transDateStr = LocalDateUtil.formatDate(transDate);
        //银行账号
        String accNo = request.getAccNo();
        //银行版本ID
        String bankVersionId = request.getBankVersionId();
        //压缩包本地备份路径
        String bakFilePath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        //fetch拉取的文件列表信息
        List<ReconciliationDetail> downloadListDetails = request.getDetails();
        //重命名后的文件名称+fileLink
        List<ReconciliationDetail> result = new ArrayList<>(16);
        //易宝存放银行本地指定的sftp信息
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        //task
        ReconciliationInfo task = request.getTask();

        // The login ID here comes from the shared context rather than the request. Archives land
        // under this per-login, per-date folder, while renaming later reads files from
        // bakFilePath, which a different storage method derives from version, account and date.
        String bankLogin = EBContext.getContext().getBankLoginID();
        String bakPathParentPath = FileStorageUtil.getReconciliationFileBakPath(bankLogin) + File.separator + transDateStr;

        // Details are handled in order, and any exception aborts the remaining ones and the whole
        // task.
        for (int i = 0; i < downloadListDetails.size(); i++) {
            ReconciliationDetail downloadListDetail = downloadListDetails.get(i);
            String fileLink = downloadListDetail.getFileLink();
            JSONObject jsonObject;
            try {
                // The link is the raw appointment response stored by the fetch step. A string that
                // is not valid JSON is rethrown as ReceiptException.
                jsonObject = JSONObject.parseObject(fileLink);
            } catch (Exception e) {
                throw new ReceiptException(e);
            }

            IBankReconciliation bankReconciliationFileAppointmentQuery = new BankReconciliationFileAppointmentQueryImpl();
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            // Only these two IDs are forwarded; a key missing from the JSON is put as null.
            paramMap.put("ClientBchID",jsonObject.get("ClientBchID"));
            paramMap.put("ClientPchID",jsonObject.get("ClientPchID"));



            BankReconciliationRequest bankReconciliationRequest =
                    BankReconciliationRequest.builder().accNo(accNo).transDate(transDate).paramsMap(paramMap).build();

            BankReconciliationResponseEB reconciliationResponseEB =
                    bankReconciliationFileAppointmentQuery.doBiz( bankReconciliationRequest);


            // The query's data is cast unchecked to a list of ReceiptQueryInfo and iterated
            // directly.
            List<ReceiptQueryInfo> receiptQueryInfoList = (List<ReceiptQueryInfo>) reconciliationResponseEB.getData();



            for (ReceiptQueryInfo receiptQueryInfo : receiptQueryInfoList){

                String fileName = receiptQueryInfo.getFileName();
                String filePath = receiptQueryInfo.getFilePath();

                Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);
                runningParams.put("fileName",fileName);
                runningParams.put("filePath",filePath);
                // The request built below carries only account and date, so file name and path go
                // through the context's running params. This replaces the map on each entry and
                // must happen before the download call.
                EBContext.getContext().setRunningParams(runningParams);

                //对账单文件下载类
                IBankReconciliation bankOFDReconciliationFileDownload = new BankOFDReconciliationFileDownloadImpl();
                BankReconciliationRequest bankRequest = BankReconciliationRequest.builder().accNo(accNo).transDate(transDate).build();
                // The returned response is not inspected; success is judged later by whether the
                // archive exists locally.
                bankOFDReconciliationFileDownload.doBiz(bankRequest);


                // Throws if the archive is absent afterwards, which ends the whole task, not just
                // this entry.
                download(fileName, transDate, accNo, bankLoginId, bankFtpProperties, bakPathParentPath);

                // The files to rename come from the task's records for this archive name, not from
                // the archive itself.
                List<ReconciliationDetail> details = FileCommonUtils.getDetailList(task, fileName);

                for(ReconciliationDetail detail : details){
                    String ofdName = detail.getFileName();

                    StringBuilder newReceiptName = new StringBuilder();
                    newReceiptName.append(accNo).append("_"); // 111_2022-01-06_34343434.ofd
                    newReceiptName.append(transDateStr).append("_");
                    newReceiptName.append(ofdName);

                    //移动并重命名文件
                    StringBuilder receiptPath = new StringBuilder();
                    receiptPath.append(bakFilePath).append(File.separator).append(ofdName);
                    File receiptFile = FileCommonUtils.getFileByPath(receiptPath.toString());
                    // Only files that were actually moved are collected; a failed move drops that
                    // file silently. Each kept detail gets the outer detail's JSON link, so all
                    // files of one archive share it.
                    boolean isRename = FileCommonUtils.moveFile(receiptFile, bakFilePath, newReceiptName.toString());
                    if (isRename) {
                        detail.setFileName(newReceiptName.toString());
                        detail.setFileLink(fileLink);
                        result.add(detail);
                    }
                }

            }

        }

        // Reached only after every detail was processed; no renamed file at all counts as failure.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的对账单文件为空。", "BankReconciliationDownloadImpl_1", "ebg-receipt-banks-ceb-dc", new Object[0]));
        }
        return BankReconciliationHandleResponseEB.success(result);
    }

    /**
     * 下载对账单压缩包到本地备份目录，下载后文件不存在则抛出异常
     */
    public void download(String zipName , LocalDate transDate, String accNo, String bankLoginId, BankFtpProperties bankFtpProperties, String bakPathParentPath) {
        // The channel starts as null and is obtained only when SFTPUtils reports it as aborted.
        ChannelSftp sftp = null;
        // The configured achieve way picks the transport. Any value other than "sftp" or
        // "bank_login" downloads nothing and falls through to the existence check, which then
        // throws.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            String sftp_path = bankFtpProperties.getFtpPath();
            // The first try uses a folder named after today's ISO date under the configured path,
            // or under the root when none is set. For example, path "/data" gives "/data/" plus
            // today's yyyy-MM-dd.
            sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" + LocalDate.now() : sftp_path + "/" + LocalDate.now();
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
            }
            try {
                boolean flag = false;
                // The today folder is read only if it exists; otherwise the flag stays false and
                // the fallback runs.
                if (SFTPUtils.getInstance().isDirExist(sftp_path, sftp)) {
                    flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipName, bakPathParentPath, sftp);
                }
                // The fallback uses the trade date's folder and skips the existence check.
                if (!flag) {
                    sftp_path = bankFtpProperties.getFtpPath();
                    sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" + transDate : sftp_path + "/" + transDate;
                    flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipName, bakPathParentPath, sftp);
                }
                // The flag is only logged; the outcome is decided by the file check at the end.
                logger.info("CEB_DC-OFD压缩包sftp下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, transDate, zipName, flag);
            } finally {
                // Closed once after both attempts, or when one throws. The download flags are
                // only logged.
                SFTPUtils.getInstance().close(sftp);
            }
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            // The proxy folder is the front proxy path plus the trade date.
            String ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + transDate;
            //交易日期目录下未找到时，改用当前日期的前置代理目录
            List<String> tempFiles = getFileByName(zipName, accNo, transDate);
            logger.info("光大银行通过代理获取对账单文件===== tempFiles {}", tempFiles.toString());
            // If no name matched under the trade date, the search repeats for today's date, and
            // ftpPath is switched to match.
            if (tempFiles == null || tempFiles.size() == 0) {
                tempFiles = getFileByName(zipName, accNo, LocalDate.now());
                ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + LocalDate.now();
            }
            // When neither date matched, nothing is downloaded and the check below throws.
            if (tempFiles != null && tempFiles.size() != 0) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                boolean flag = bankReceiptApiUtil.downloadReceiptFileWithPath(ftpPath, zipName, bakPathParentPath);
                logger.info("CEB_DC-OFD压缩包代理程序下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, transDate, zipName, flag);
            }
        }
        // Shared by both transports: the archive must exist at bakPathParentPath/zipName, or the
        // task fails with its name.
        File file = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipName);
        if (!file.exists()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("压缩包：", "BankReconciliationDownloadImpl_2", "ebg-receipt-banks-ceb-dc", new Object[0])).append(zipName).append(ResManager.loadKDString("不存在", "BankReconciliationDownloadImpl_3", "ebg-receipt-banks-ceb-dc", new Object[0]));
            throw new ReceiptException(errorMsg.toString());
        }
    }

    /**
     * 获取ofd文件的压缩包名称
     *
     * @param matchString 做匹配不完全匹配
     * @param accNo       银行账号
     * @param transDate   业务日期
     * @return 匹配到的文件名称列表
     */
    private List<String> getFileByName(String matchString, String accNo, LocalDate transDate) {
        // A new helper is bound to the given account and date, so a different date searches a
        // different place.
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileByName(matchString);
    }

    public String getDeveloper() {
        return "dev";
    }

    /**
     * Code that identifies this handler to the framework.
     */
    public String getBizCode() {
        return "CEB_DC_BankReconciliationDownload";
    }

    public String getBizDesc() {
        // Localized handler description.
        return ResManager.loadKDString("光大银行对账单文件下载", "BankReconciliationDownloadImpl_4", "ebg-receipt-banks-ceb-dc", new Object[0]);
    }

}
