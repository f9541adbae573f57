/*
 * Holds one customer's fifteen string fields and defines value equality over all of them. fields()
 * lists the values in a fixed order; equals compares those arrays element by element with
 * Arrays.equals, and hashCode hashes the same array, so equal records always have equal hashes.
 */
package app.soldaza.core.common.customer;

import java.util.Arrays;
import java.util.Objects;

/**
 * One row of the customer list. Two records are equal when every field is, which the list's
 * duplicate passes rely on.
 */
public class CustomerRecord {

    public String name;
    public String managedCustomerId;
    public String customerId;
    public String address;
    public String totalPayableAmount;
    public String endDate;
    public String phone;
    public String vcNumber;
    public String status;
    public String amountCollected;
    public String userPref;
    public String previousPendingAmount;
    public String baseBillAmount;
    public String taxBillAmount;
    public String stbNumber;

    public CustomerRecord(String name, String managedCustomerId, String customerId, String address,
                          String totalPayableAmount, String endDate, String phone, String vcNumber,
                          String status, String amountCollected, String userPref,
                          String previousPendingAmount, String baseBillAmount, String taxBillAmount,
                          String stbNumber) {
        this.name = name;
        this.managedCustomerId = managedCustomerId;
        this.customerId = customerId;
        this.address = address;
        this.totalPayableAmount = totalPayableAmount;
        this.endDate = endDate;
        this.phone = phone;
        this.vcNumber = vcNumber;
        this.status = status;
        this.amountCollected = amountCollected;
        this.userPref = userPref;
        this.previousPendingAmount = previousPendingAmount;
        this.baseBillAmount = baseBillAmount;
        this.taxBillAmount = taxBillAmount;
        this.stbNumber = stbNumber;
    }

    /**
     * equals and hashCode both read this array, so a field added to the class but left out here is
     * ignored by both.
     */
    private Object[] fields() {
        return new Object[]{name, managedCustomerId, customerId, address, totalPayableAmount,
                endDate, phone, vcNumber, status, amountCollected, userPref, previousPendingAmount,
                baseBillAmount, taxBillAmount, stbNumber};
    }

    @Override
    public boolean equals(Object o) {
        // Null fields compare equal to null, and a subclass instance passes the instanceof check,
        // so it can equal a plain record with the same values.
        return o instanceof CustomerRecord && Arrays.equals(fields(), ((CustomerRecord) o).fields());
    }

    @Override
    public int hashCode() {
        // Objects.hash receives the array as its varargs array, so it hashes the fifteen elements
        // rather than the array's identity.
        return Objects.hash(fields());
    }
}
