/*
 * Runs the download stage of a CEB_DC receipt task: match accepts only tasks in the DOWNLOADING
 * state, and doBiz loads the task's detail rows and the login's settings, then branches on the
 * configured file type. In the PDF branch each missing receipt is first requested through
 * BankReceiptFileDownloadImpl, then fetched over SFTP or through the front proxy and renamed to
 * the detail's file name. In the OFD branch each detail's JSON link yields batch IDs, an
 * appointment query lists zip files, and each zip is requested, downloaded and its receipts
 * renamed. The sftp field carries one channel across the PDF calls of a single doBiz. Collected
 * details are returned, and an empty collection fails the task.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.BankReceiptFileDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankOFDReceiptFileDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankReceiptFileAppointmentQueryImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.ReceiptQueryInfo;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 单个回单下载
 *
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);
    /**
     * Both services are looked up by init at the start of every doBiz, so they stay null until
     * doBiz has run once.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;
    // Kept across the PDF downloads of one task, so one channel serves them all until the last.
    private ChannelSftp sftp;

    /**
     * Fetches both services from the Spring context each time; doBiz calls it first, before it
     * reads any task data.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // 参数准备
        init(request);

        String bankLoginId = request.getBankLoginId();
        LocalDate transDate = request.getTransDate();
        // This formatted date is used only by the OFD branch, both for the zip directory and as
        // the middle part of renamed receipt names.
        String transDateStr = LocalDateUtil.formatDate(transDate);
        String accNo = request.getAccNo();
        String bankVersionId = request.getBankVersionId();
        // Every final receipt, PDF or OFD, ends up in this backup directory keyed by bank version,
        // account and transaction date.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));

        CebDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        boolean isPdf = config.getReceiptFileType().equals("PDF");
        // The login password is published as a running parameter before either branch invokes a
        // bank interface.
        RequestContextUtils.setRunningParam("cipher", config.getCipher());
        // 获取数据库中的回单
        long taskId = request.getTaskId();
        // If the task has no detail rows, neither branch adds anything and the empty-result check
        // below throws.
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> result = new ArrayList<>(16);

        // 加载ftp及登录配置
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        BankLoginProperties loginProperties = EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLoginId);

        // pdf回单下载
        if (isPdf) {
            // isLastFile becomes true only on the final index; download uses it to close the
            // shared SFTP channel after that one call.
            boolean isLastFile = false;
            for (int i = 0; i < downloadListDetails.size(); i++) {
                if(i == downloadListDetails.size() - 1){
                    isLastFile = true;
                }
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                String fileName = downloadListDetail.getFileName();
                //判断本地是否已经存在了这个文件或已上传成功，如果是，则直接写入成功集合
                String receiptFilePath = bakFilePath + File.separator + fileName;
                File receiptFile = FileCommonUtils.getFileByPath(receiptFilePath);
                // A receipt already on disk or already uploaded counts as a result without another
                // bank request; the OFD branch below checks only the upload flag.
                if(receiptFile.exists() || downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()){
                    result.add(downloadListDetail);
                }else {
                    // download returns either an empty list or a list holding this same detail,
                    // updated with its local path.
                    List<DownloadListDetail> details = download(downloadListDetail, isLastFile, bankLoginId, loginProperties,
                            bankFtpProperties, config, bakFilePath);
                    result.addAll(details);
                }
            }
        }
        // OFD回单下载
        else {
            // The task row is needed later by FileCommonUtils.getDetailList to build detail rows
            // for the receipts of each zip.
            DownloadListTask task = downloadTaskService.findById(taskId);
            String bankLogin = EBContext.getContext().getBankLoginID();
            // Zips are stored under the login's backup path plus the date string, apart from
            // bakFilePath where the renamed receipts go.
            String bakPathParentPath = FileStorageUtil.getFileBakPath(bankLogin) + File.separator + transDateStr;
            for (int i = 0; i < downloadListDetails.size(); i++) {
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                if(downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()){
                    result.add(downloadListDetail);
                }else {
                    String fileLink = downloadListDetail.getFileLink();
                    JSONObject jsonObject;
                    try {
                        // For OFD details the file link holds a JSON object carrying ClientBchID
                        // and ClientPchID; a parse failure becomes a ReceiptException and aborts
                        // the whole task.
                        jsonObject = JSONObject.parseObject(fileLink);
                    } catch (Exception e) {
                        throw new ReceiptException(e);
                    }
                    IBankReceipt bankReceiptFileAppointmentQuery = new BankReceiptFileAppointmentQueryImpl();
                    Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
                    paramMap.put("ClientBchID", jsonObject.get("ClientBchID"));
                    paramMap.put("ClientPchID", jsonObject.get("ClientPchID"));
                    BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).paramsMap(paramMap).build();
                    // The appointment query uses the two batch IDs to return the zip files the
                    // bank has prepared, each with a name and a path.
                    BankReceiptResponseEB receiptResponseEB = bankReceiptFileAppointmentQuery.doBiz(bankReceiptRequest);
                    List<ReceiptQueryInfo> receiptQueryInfoList = (List<ReceiptQueryInfo>) receiptResponseEB.getData();
                    for (ReceiptQueryInfo receiptQueryInfo : receiptQueryInfoList) {
                        String fileName = receiptQueryInfo.getFileName();
                        String filePath = receiptQueryInfo.getFilePath();
                        Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);
                        runningParams.put("fileName", fileName);
                        runningParams.put("filePath", filePath);
                        // The running parameters are replaced with this zip's name and path before
                        // BankOFDReceiptFileDownloadImpl runs, so the request it sends refers to
                        // this zip.
                        EBContext.getContext().setRunningParams(runningParams);
                        IBankReceipt bankOFDReceiptFileDownload = new BankOFDReceiptFileDownloadImpl();
                        BankReceiptRequest bankRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
                        bankOFDReceiptFileDownload.doBiz(bankRequest);
                        // Fetches the zip into bakPathParentPath and throws if it is still absent
                        // afterwards, which stops the remaining zips and details.
                        download(fileName, transDate, accNo, bankLoginId,
                                bankFtpProperties, bakPathParentPath);
                        List<DownloadListDetail> details = FileCommonUtils.getDetailList(task, fileName);
                        for (DownloadListDetail detail : details) {
                            //回单文件重命名为 账号_日期_原文件名
                            String receiptName = detail.getFileName();
                            StringBuilder newReceiptName = new StringBuilder();
                            newReceiptName.append(accNo).append("_");
                            newReceiptName.append(transDateStr).append("_");
                            newReceiptName.append(receiptName);
                            StringBuilder receiptPath = new StringBuilder();
                            receiptPath.append(bakFilePath).append(File.separator).append(receiptName);
                            File receiptFile = FileCommonUtils.getFileByPath(receiptPath.toString());
                            boolean isRename = FileCommonUtils.moveFile(receiptFile, bakFilePath, newReceiptName.toString());
                            // Only receipts whose move succeeds are returned; each keeps the
                            // parent's JSON file link so the batch IDs stay attached to it.
                            if(isRename){
                                detail.setFileName(newReceiptName.toString());
                                detail.setFileLink(fileLink);
                                result.add(detail);
                            }
                        }
                    }
                }
            }
        }
        // Details that existed but all failed to download also reach this point with an empty list
        // and fail the task.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件为空", "BankReceiptDownloadImpl_0",
                    "ebg-receipt-banks-ceb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Fetches one PDF receipt; on success it renames the file from the bank-side name in fileLink
     * to the detail's fileName, sets bankFilePath and returns the detail, otherwise it returns an
     * empty list.
     */
    public List<DownloadListDetail> download(DownloadListDetail detail, boolean isLastFile, String bankLoginId,
                                             BankLoginProperties loginProperties, BankFtpProperties bankFtpProperties,
                                             CebDCCommConfig config, String bakFilePath){
        List<DownloadListDetail> result = new ArrayList<>(16);
        // 每一次请求，将请求参数准备好
        LocalDate transDate = detail.getTransDate();
        // Folder names on the SFTP server use the yyyy-MM-dd form of a date.
        String localDate = transDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String accNo = detail.getAccNo();
        // The bank-side name lives in the detail's file link; it goes into the "fileName" running
        // parameter read during the bank request and is also the name downloaded through the
        // proxy.
        String fileName = detail.getFileLink();
        // 准备request请求
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder().accNo(accNo).transDate(transDate).build();
        RequestContextUtils.setRunningParam("fileName", fileName);

        // 调用回单文件下载接口，然后从ftp下载文件
        IBankReceipt iBankReceipt = new BankReceiptFileDownloadImpl();
        // The response is ignored; success is judged later only by whether the file appears on
        // local disk.
        iBankReceipt.doBiz(receiptRequest);
        String sftp_path = bankFtpProperties.getFtpPath();
        // An empty FTP path gives "/" plus the date; a path such as /rcpt gives /rcpt/ plus the
        // transaction date.
        sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" + localDate : sftp_path + "/" + localDate;
        // Both access modes are compared with equals; any other value downloads nothing and yields
        // an empty list.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            // The channel is reused across the task's files and reopened only when SFTPUtils
            // reports it aborted.
            if (SFTPUtils.getInstance().isAbort(sftp))
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
            String nowLocalPath = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String nowSftp_path = bankFtpProperties.getFtpPath();
            nowSftp_path = EBGStringUtils.isEmpty(nowSftp_path) ? "/" + nowLocalPath : nowSftp_path + "/" + nowLocalPath;

            // Today's folder is tried first and the transaction-date folder only if that fails.
            boolean flag = SFTPUtils.getInstance().downloadSingleFile(nowSftp_path, detail.getFileLink(), bakFilePath, sftp);
            if (!flag)
                flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, detail.getFileLink(), bakFilePath, sftp);
            logger.info("CEB_DC-sftp下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, localDate, detail.getFileLink(), flag);
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
            // The check relies on the file's presence, not the flag, so a copy left from an
            // earlier attempt also counts.
            if (file.exists()) {
                FileCommonUtils.moveFile(file, bakFilePath, detail.getFileName());
                detail.setBankFilePath(bakFilePath + File.separator + detail.getFileName());
                result.add(detail);
            }
            // Closing only on the last file keeps one connection for the whole loop; doBiz passes
            // true only for the final index.
            if(isLastFile){
                SFTPUtils.getInstance().close(sftp);
            }
        } else if(bankFtpProperties.getReceiptAchieveWay().equals("bank_login")){
            // Proxy files whose names contain the link are listed for the transaction date, and
            // today's date is tried when that finds nothing; ftpPath follows the date that was
            // used.
            List<String> tempFiles = getFileByName(detail.getFileLink(), accNo, transDate);
            String ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + transDate;
            if(tempFiles == null || tempFiles.size() == 0){
                tempFiles = getFileByName(detail.getFileLink(), accNo, LocalDate.now());
                ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + LocalDate.now();
            }
            if(tempFiles != null && tempFiles.size() != 0){
                for(String tempFileName : tempFiles){
                    // Substring match. The first listed name containing fileLink triggers a
                    // download of fileLink itself.
                    if(tempFileName.contains(detail.getFileLink())){
                        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                        boolean flag = bankReceiptApiUtil.downloadReceiptFileWithPath(ftpPath, fileName, bakFilePath);
                        File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileLink());
                        if (file.exists()) {
                            flag = FileCommonUtils.moveFile(file, bakFilePath, detail.getFileName());
                            logger.info("光大银行通过代理获取回单文件====重命名结果:{} ", flag);
                            detail.setBankFilePath(bakFilePath + File.separator + detail.getFileName());
                            result.add(detail);
                        }else {
                            flag = false;
                        }
                        // Stops after the first matching name, so at most one file is downloaded
                        // per detail.
                        break;
                    }
                }
            }

        }
        return result;
    }

    /**
     * Fetches one OFD zip into bakPathParentPath by SFTP or through the front proxy, returns
     * nothing and throws ReceiptException when the zip is not on disk afterwards.
     */
    public void download(String zipName, LocalDate transDate, String accNo, String bankLoginId,
                         BankFtpProperties bankFtpProperties, String bakPathParentPath) {
        // This local channel shadows the field, so each zip uses its own channel rather than the
        // one kept by the PDF path.
        ChannelSftp sftp = null;
        //直连FTP的方式
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            String sftp_path = bankFtpProperties.getFtpPath();
            // LocalDate.toString gives yyyy-MM-dd, so today's folder is tried first and the
            // transaction-date folder second, the same order as the PDF path.
            sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" + LocalDate.now() : sftp_path + "/" + LocalDate.now();
            if (SFTPUtils.getInstance().isAbort(sftp))
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);

            try {
                boolean flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipName, bakPathParentPath, sftp);
                if (!flag) {
                    sftp_path = bankFtpProperties.getFtpPath();
                    sftp_path = EBGStringUtils.isEmpty(sftp_path) ? "/" + transDate : sftp_path + "/" + transDate;
                    flag = SFTPUtils.getInstance().downloadSingleFile(sftp_path, zipName, bakPathParentPath, sftp);
                }
                logger.info("CEB_DC-OFD压缩包sftp下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, transDate, zipName, flag);
            } finally {
                // Unlike the PDF path, the channel is closed after every zip, even when a
                // transfer throws.
                SFTPUtils.getInstance().close(sftp);
            }
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {

            String ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + transDate;
            // The proxy lookup tries the transaction date first and falls back to today, the
            // reverse of the SFTP order above.
            List<String> tempFiles = getFileByName(zipName, accNo, transDate);
            if(tempFiles == null || tempFiles.size() == 0){
                tempFiles = getFileByName(zipName, accNo, LocalDate.now());
                ftpPath = bankFtpProperties.getFrontProxyPath() + File.separator + LocalDate.now();
            }
            // Any non-empty listing triggers the download; unlike the PDF path, the listed names
            // are not matched against the zip name.
            if(tempFiles != null && tempFiles.size() != 0){
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                boolean flag = bankReceiptApiUtil.downloadReceiptFileWithPath(ftpPath, zipName, bakPathParentPath);
                logger.info("CEB_DC-OFD压缩包代理程序下载-{}-{}-压缩包：{}-下载是否成功：{}", accNo, transDate, zipName, flag);
            }
        }
        // Runs for every access mode, so an unrecognised mode or a failed transfer both end in the
        // exception below.
        File file = FileCommonUtils.getFileByPath(bakPathParentPath + File.separator + zipName);

        if (!file.exists()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("压缩包：", "BankReceiptDownloadImpl_1",
                    "ebg-receipt-banks-ceb-dc", new Object[0])).append(zipName).append(ResManager.loadKDString("不存在", "BankReceiptDownloadImpl_2",
                    "ebg-receipt-banks-ceb-dc", new Object[0]));
            throw new ReceiptException(errorMsg.toString());
        }
    }

    /**
     * Builds a BankReceiptApiUtil bound to the account and date and returns its list of names
     * matching the string; callers treat a null or empty list as no match.
     */
    private List<String> getFileByName(String matchString, String accNo, LocalDate transDate) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileByName(matchString);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Fixed identifier this handler reports for the CEB_DC receipt download step.
        return "CEB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行回单文件下载", "BankReceiptDownloadImpl_3",
                "ebg-receipt-banks-ceb-dc", new Object[0]);
    }
}
