/*
 * Stores one transaction as display-ready strings. TransactionHistoryFragment fills it with the
 * formatted time, the type label and rupee amounts, then gives a list of these to
 * TransactionListAdapter.
 */
package app.customer.view;

// Customer transaction history row
public class TransactionRow {

    public String transactionId;
    public String transactionTime;
    public String transactionType;
    public String modeOfPayment;
    public String collectedAmount;
    public String balanceAmount;

    public TransactionRow(String transactionId, String transactionTime, String transactionType, String modeOfPayment, String collectedAmount, String balanceAmount) {
        this.transactionId = transactionId;
        this.transactionTime = transactionTime;
        this.transactionType = transactionType;
        this.modeOfPayment = modeOfPayment;
        this.collectedAmount = collectedAmount;
        this.balanceAmount = balanceAmount;
    }
}
