/*
 * Holds one report row's name, customer ID, phone, end date and agent name as public strings, each
 * copied from the constructor argument of the same name.
 */
package app.customer.view;

public class ReportRow {

    public String name;
    public String customerId;
    public String phone;
    public String endDate;
    public String agentName;

    public ReportRow(String name, String customerId , String customerName,String phone,String endDate, String agentName) {
        this.name = name;
        this.customerId = customerId;
        this.phone = phone;
        this.endDate = endDate;
        this.agentName = agentName;
    }


}
