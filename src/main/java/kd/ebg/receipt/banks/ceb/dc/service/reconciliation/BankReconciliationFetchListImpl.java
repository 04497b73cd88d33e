/*
 * Books a statement file with the bank for one account and trade date once a task is in the
 * PROCESSING stage. It builds a sequence number from the customer number, the formatted date and a
 * generated sequence, and passes it to the appointment call. The raw response string becomes the
 * file link of the single detail it returns. The download handler later parses that link as JSON
 * to read ClientBchID and ClientPchID.
 */
package kd.ebg.receipt.banks.ceb.dc.service.reconciliation;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api.BankReconciliationFileAppointmentImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationFetchHandleImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.reconciliation.ReconciliationDownloadListDetailService;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 获取对账单文件列表,调用银行预约文件服务，返回压缩包链接信息及文件名称
 */
public class BankReconciliationFetchListImpl extends AbstractBankReconciliationFetchHandleImpl implements IBankReconciliationHandle {
    //定义日志
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationFetchListImpl.class);

    /**
     * Looked up from the Spring context in init, which doBiz calls before anything else.
     */
    public ReconciliationDownloadListDetailService reconciliationDownloadListDetailService;
    public void init(BankReconciliationHandleRequest request){
        reconciliationDownloadListDetailService = SpringContextUtil.getBean(ReconciliationDownloadListDetailService.class);
    }

    /**
     * Same checks as the download handler, but it accepts only the PROCESSING status. An
     * unsupported login throws before the status is read.
     */
    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        if (request == null) {
            return false;
        }
        if (!RequestContextUtils.isSupportReconciliation(EBContext.getContext().getBankLoginID())) {
            throw new ReceiptException(ResManager.loadKDString("该银行不支持对账单", "BankReconciliationFetchListImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0]));
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        // The service bean is re-resolved on every call.
        init(request);
        //易宝账号
        String bankLoginId = request.getBankLoginId();
        //查询日期yyyy-mm-dd
        LocalDate transDate = request.getTransDate();
        //格式化结果未使用
        transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        //银行账号
        String accNo = request.getAccNo();
        List<ReconciliationDetail> result = new ArrayList<>(16);
        // Per-login configuration supplies the customer number that starts the sequence number.
        CebDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        IBankReconciliation bankReconciliationFileAppointment = new BankReconciliationFileAppointmentImpl();
        String cifNo = config.getCifNo();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Built as customer number, then formatted trade date, then a generated sequence. For
        // customer number "C01" and date string D the value starts "C01" followed by D.
        String seqNo = cifNo + transDateStr + Sequence.gen16Sequence();
        paramMap.put("seqNo",seqNo);

        BankReconciliationRequest bankReconciliationRequest = BankReconciliationRequest.builder().accNo(accNo).transDate(transDate).paramsMap(paramMap).build();


        // The formatted date is also put into the context's running params, replacing any earlier
        // map, before the appointment call runs.
        Map<String, String> runningParams = Maps.newHashMapWithExpectedSize(16);
        runningParams.put("transDateStr",transDateStr);
        EBContext.getContext().setRunningParams(runningParams);

        BankReconciliationResponseEB  reconciliationResponseEB =
                bankReconciliationFileAppointment.doBiz(bankReconciliationRequest);
        // The response is cast to String and stored unparsed. The download step must be able to
        // read it as a JSON object.
        String response = (String) reconciliationResponseEB.getData(); // 压缩包链接信息
        ReconciliationDetail detail = new ReconciliationDetail();
        detail.setFileLink(response);
        // The name derives from the same sequence number sent to the bank, which ties the detail
        // to this booking.
        detail.setFileName(seqNo + "_reconciliation_ofd.zip");
        result.add(detail);


        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的对账单文件列表为空", "BankReconciliationFetchListImpl_1", "ebg-receipt-banks-ceb-dc", new Object[0]));
        }
        return BankReconciliationHandleResponseEB.success(result);
    }

    public boolean isBreak() {
        return true;
    }

    /**
     * 开发责任人
     */
    public String getDeveloper() {
        return "dev";
    }

    /**
     * 业务编码
     */
    public String getBizCode() {
        // Code that identifies this handler to the framework.
        return "CEB_DC_BankReconciliationFetchList";
    }

    /**
     * 文件列表获取
     */
    public String getBizDesc() {
        // Localized handler description.
        return ResManager.loadKDString("获取光大银行对账单文件列表。", "BankReconciliationFetchListImpl_2", "ebg-receipt-banks-ceb-dc", new Object[0]);
    }

}
