/*
 * Lists the receipt files the bank holds for one account on one transaction date, as
 * DownloadListDetail entries that pair a bank-side file reference with a local file name. When the
 * configured file type is "PDF", it pages through the receipt query, and for each bill it asks for
 * the bank file name and builds a local name from account, date, flow number and amount. Any other
 * type books a single OFD file generation and returns one entry. The cipher, customer number and
 * user id go into the request-scoped running params first, because the API classes read the cipher
 * from there when building their URIs.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.BankReceiptInfoQueryImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.BankReceiptNameQueryImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.OneBankReceiptQueryImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankReceiptFileAppointmentImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取光大银行回单文件列表
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
    public DownloadListDetailService downloadListDetailService;

    public BankReceiptFetchListImpl() {
    }

    /**
     * Fetches the DownloadListDetailService bean from the Spring context; doBiz calls this first,
     * so the field is set again on every run.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Accepts a request only when the request and its task status are non-null and the status
     * equals the PROCESSING id.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }

        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    /**
     * Returns success with the collected list; an interrupted sleep throws ReceiptException
     * instead, and exceptions from the bank calls are not caught here.
     */
    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        this.init(request);
        String bankLoginId = request.getBankLoginId();
        //回单交易日期
        LocalDate transDate = request.getTransDate();
        // Eight-digit yyyyMMdd form of the date, used only inside the PDF file names; the OFD
        // branch formats the date separately through LocalDateUtil.
        String localDate = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String accNo = request.getAccNo();
        CebDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(
                CebDCCommConfig.class, bankLoginId);
        //银行回单文件类型
        boolean isPdf = config.getReceiptFileType().equals("PDF");

        // Must run before any bank call: each API class's configFactory reads the cipher back from
        // these running params to build its URI query string.
        RequestContextUtils.setRunningParam("cipher", config.getCipher());
        RequestContextUtils.setRunningParam("cifNo", config.getCifNo());
        RequestContextUtils.setRunningParam("userId", config.getUserID());
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        // The comparison with "PDF" is exact and case-sensitive, so any other value, including
        // "pdf", takes the appointment branch.
        if (isPdf) {
            // 查询回单业务流水明细
            DownloadListDetail detail = null;
            // Page numbers start at 1 and go into paramsMap under searchCount, which
            // BankReceiptInfoQueryImpl unboxes to int when packing the query.
            int searchCount = 1; //分页查询计数
            boolean hasNextPage = false;
            //按流水号计数，用于流水号重复时的文件重命名
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
            // countMap lives outside this loop, so duplicate flow numbers are detected across
            // pages, not only within one page; the loop runs at least once and repeats while the
            // parser reports another page.
            do {
                // A fresh list per page; detailParser fills it with one map per bill, read below
                // by the keys BillNumber, FlowNumber and Amount.
                List<Map<String, String>> mapList = new ArrayList<>(16);
                Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(8);
                paramsMap.put("searchCount", searchCount);
                BankReceiptRequest receiptRequest = BankReceiptRequest.builder()
                        .paramsMap(paramsMap)
                        .accNo(accNo)
                        .transDate(transDate)
                        .build();
                IBankReceipt iBankReceipt = new BankReceiptInfoQueryImpl();
                //获取回单业务信息
                BankReceiptResponseEB receiptResponseEB = iBankReceipt.doBiz(receiptRequest);
                // The info query returns the raw response string; detailParser both fills mapList
                // and returns whether another page follows.
                String detailResponse = (String) receiptResponseEB.getData();
                //进行业务回单解析
                hasNextPage = ResponseParser.detailParser(detailResponse, mapList, searchCount);
                try {
                    // Pauses 15 seconds after every page query before the per-bill queries. An
                    // interrupt is logged, kept on the thread and ends the task.
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    logger.error("光大银行回单查询休眠异常", e);
                    Thread.currentThread().interrupt();
                    throw new ReceiptException(e);
                }
                Map<String, String> map = null;
                // Per bill, in order: the optional single query, the file name query, then a
                // 5-second pause, so a page of n bills waits 15 + 5n seconds in total.
                for (int i = 0; i < mapList.size(); i++) {
                    map = mapList.get(i);
                    String billNumber = map.get("BillNumber");
                    Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("billNumber", billNumber);
                    BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().paramsMap(paramMap)
                            .accNo(accNo)
                            .transDate(transDate)
                            .build();
                    // 开关 开启单笔回单查询
                    if (Objects.equals(config.getShow_receipt_query_code(), "true") || FileCommonUtils.isTestEnv()) {
                        // Runs only when the setting equals the string "true" (null counts as off)
                        // or FileCommonUtils reports a test environment.
                        OneBankReceiptQueryImpl oneBankReceiptQuery = new OneBankReceiptQueryImpl();
                        //单笔回单查询，结果不使用
                        oneBankReceiptQuery.doBiz(bankReceiptRequest);
                    }

                    IBankReceipt bankReceiptNameQuery = new BankReceiptNameQueryImpl();
                    // The bank file name from this query becomes the entry's file link; the local
                    // name is built separately below.
                    String filename = (String) bankReceiptNameQuery.doBiz(bankReceiptRequest).getData();
                    //新的文件名称 accNo_date_FlowNumber_Amount.pdf
                    String newFileName = accNo + "_" + localDate + "_" + map.get("FlowNumber") + "_" + map.get("Amount") + ".pdf";
                    // Example: the first bill with flow number F keeps accNo_date_F_amount.pdf and
                    // stores 0; a second bill with F gets count 1 and suffix _0001, a third gets
                    // _0002, so bills sharing a flow number get distinct names.
                    String flowNumber = map.get("FlowNumber");
                    //流水号重复时在文件名后追加序号
                    if (countMap.containsKey(flowNumber)) {
                        Integer recount = countMap.get(flowNumber);
                        recount += 1;
                        StringBuilder newFileBuilder = new StringBuilder();
                        newFileBuilder.append(accNo).append("_")
                                .append(localDate).append("_")
                                .append(map.get("FlowNumber")).append("_")
                                .append(map.get("Amount"))
                                .append("_")
                                .append(String.format("%04d", recount))
                                .append(".pdf");
                        countMap.put(flowNumber, recount);
                        newFileName = newFileBuilder.toString();
                    } else {
                        countMap.put(flowNumber, 0);
                    }
                    detail = new DownloadListDetail();
                    detail.setFileLink(filename);
                    detail.setFileName(newFileName);
                    detailList.add(detail);
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        logger.error("光大银行回单查询休眠异常", e);
                        Thread.currentThread().interrupt();
                        throw new ReceiptException(e);
                    }
                }
                //分页计数加一 便于循环
                searchCount++;
            } while (hasNextPage);
        } else {
            // 预约生成回单文件
            IBankReceipt bankReceiptFileAppointment = new BankReceiptFileAppointmentImpl();
            // One appointment call covers the whole account and date, so this branch returns
            // exactly one entry.
            String cifNo = config.getCifNo();
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            //格式化交易日期
            String transDateStr = LocalDateUtil.formatDate(transDate);
            //构建流水号
            String seqNo = cifNo + transDateStr + Sequence.gen16Sequence();
            // seqNo joins the customer number, the LocalDateUtil-formatted date and a generated
            // sequence; the same value names the result file seqNo_ofd.zip.
            paramMap.put("seqNo", seqNo);

            BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder()
                    .accNo(accNo)
                    .transDate(transDate)
                    .paramsMap(paramMap)
                    .build();
            //新的上下文
            Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);
            // Replaces the context's running params with a fresh map holding only transDateStr,
            // before the appointment call is made.
            runningParams.put("transDateStr", transDateStr);
            EBContext.getContext().setRunningParams(runningParams);

            BankReceiptResponseEB receiptResponseEB = bankReceiptFileAppointment.doBiz(bankReceiptRequest);
            String response = (String) receiptResponseEB.getData();
            DownloadListDetail detail = new DownloadListDetail();
            // The link is the appointment call's raw response string, not a parsed file name.
            detail.setFileLink(response);
            detail.setFileName(seqNo + "_ofd.zip");
            detailList.add(detail);
        }
        return BankReceiptHandleResponseEB.success(detailList);
    }

    /**
     * 是否允许中断
     */
    @Override
    public boolean isBreak() {
        return true;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CEB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取光大银行回单文件列表。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0]);
    }
}
