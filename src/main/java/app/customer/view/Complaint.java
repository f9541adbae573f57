/*
 * A plain holder for one complaint's eight text fields, all public and mutable; getDisplayDate
 * hands back date exactly as stored, so any formatting must happen before the object is built.
 */
package app.customer.view;

/**
 * One assigned complaint as listed by CompListFragment; date holds the display form that the list
 * already formatted.
 */
public class Complaint {

    public String name;
    public String customerId;
    public String address;
    public String status;
    public String date;
    public String complaintId;
    public String type;
    public String detail;

    /**
     * Arguments are stored without checks, so null or empty values pass straight into the fields.
     */
    public Complaint(String name, String customerId, String address, String status, String date,
                     String complaintId, String type, String detail) {
        this.name = name;
        this.customerId = customerId;
        this.address = address;
        this.status = status;
        this.date = date;
        this.complaintId = complaintId;
        this.type = type;
        this.detail = detail;
    }

    public String getDisplayDate() {
        return date;
    }
}
