/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

import java.time.LocalDate;
import java.util.Map;

/** What one request to the bank front end is about: account, date and any further params. */
public class BankReconciliationRequest {
    private String accNo;

    private LocalDate transDate;

    private Map<String, Object> paramsMap;

    public static Builder builder() {
        return new Builder();
    }

    public String getAccNo() {
        return accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public static class Builder {
        private final BankReconciliationRequest request = new BankReconciliationRequest();

        public Builder accNo(String accNo) {
            request.accNo = accNo;
            return this;
        }

        public Builder transDate(LocalDate transDate) {
            request.transDate = transDate;
            return this;
        }

        public Builder paramsMap(Map<String, Object> paramsMap) {
            request.paramsMap = paramsMap;
            return this;
        }

        public BankReconciliationRequest build() {
            return request;
        }
    }
}
