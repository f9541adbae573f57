/*
 * Holds one set-top box row for the list in StbDetailsFragment, with every value kept as text.
 */
package app.customer.view;

public class StbDetail {

    public String stbId;
    public String stbNumber;
    public String vcNumber;
    public String endDate;
    /**
     * Sum of monthly fee and tax as built by StbDetailsFragment, for example "118.0".
     */
    public String amount;

    public StbDetail(String stbId, String stbNumber, String vcNumber, String serviceStatus, String preStartDate, String endDate, String amount) {
        this.stbId = stbId;
        this.stbNumber = stbNumber;
        this.vcNumber = vcNumber;
        this.endDate = endDate;
        this.amount = amount;
    }
}
