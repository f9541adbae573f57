/*
 * Binds each TransactionRow to a transaction card: the id, time, type, collected amount and
 * balance are copied as text, and a payment-mode code becomes a readable label. The list is read
 * by position on each bind, and getItemCount reports its current size.
 */
package app.customer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mb.sp.vkdigital.R;

import java.util.ArrayList;

/**
 * Adapter over a list of TransactionRow owned by the caller and kept by reference.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {

    /**
     * The list the caller passed in. Adding or removing rows needs the matching adapter notify
     * call before RecyclerView rebinds.
     */
    public ArrayList<TransactionRow> transactions;

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card to the parent itself.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_card_transaction_list, parent, false);
        return new TransactionViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        TextView transactionId = holder.transactionIdText;
        TextView transactionTime = holder.transactionTimeText;
        TextView transactionType = holder.transactionTypeText;
        TextView transactionAmount = holder.transactionAmountText;
        TextView balanceAmount = holder.balanceAmountText;
        TextView paymentMode = holder.paymentModeText;


        // Values go into the views as stored, with no formatting of amounts or time.
        transactionId.setText(transactions.get(position).transactionId);
        transactionTime.setText(transactions.get(position).transactionTime);
        transactionType.setText(transactions.get(position).transactionType);
        transactionAmount.setText(transactions.get(position).collectedAmount);
        balanceAmount.setText(transactions.get(position).balanceAmount);
        // Codes are compared as exact strings, so " 1" or "01" match nothing. An unmatched code
        // leaves the label blank. A null
        // modeOfPayment throws NullPointerException.
        paymentMode.setText("");
        // All twelve checks run one after another. Because equals compares the whole string, at
        // most one can match; for example, "7" sets "Accounts".
        if (transactions.get(position).modeOfPayment.equals("1")){
            paymentMode.setText("Cash");
        }
        if (transactions.get(position).modeOfPayment.equals("2")){
            paymentMode.setText("Cheque");
        }
        if (transactions.get(position).modeOfPayment.equals("3")){
            paymentMode.setText("Online Payment");
        }
        if (transactions.get(position).modeOfPayment.equals("4")){
            paymentMode.setText("UPI");
        }
        if (transactions.get(position).modeOfPayment.equals("5")){
            paymentMode.setText("Card");
        }
        if (transactions.get(position).modeOfPayment.equals("6")){
            paymentMode.setText("DD");
        }
        if (transactions.get(position).modeOfPayment.equals("7")){
            paymentMode.setText("Accounts");
        }
        if (transactions.get(position).modeOfPayment.equals("8")){
            paymentMode.setText("Net Banking");
        }
        if (transactions.get(position).modeOfPayment.equals("9")){
            paymentMode.setText("Other");
        }
        // "10" matches only here and shows "Rebate". The "1" check does not catch it, because that
        // check needs the string to be exactly "1".
        if (transactions.get(position).modeOfPayment.equals("10")){
            paymentMode.setText("Rebate");
        }
        if (transactions.get(position).modeOfPayment.equals("11")){
            paymentMode.setText("Opening");
        }
        if (transactions.get(position).modeOfPayment.equals("12")){
            paymentMode.setText("Non Payment");
        }
    }
    @Override
    public int getItemCount() {
        // Size of the shared list when RecyclerView asks. A null list would throw here.
        return transactions.size();
    }

    /**
     * Keeps the given list by reference, and no copy is made.
     */
    public TransactionListAdapter(ArrayList<TransactionRow> transactionList) {
        transactions = transactionList;
    }

    /**
     * Finds the six text views once for each inflated card, so onBindViewHolder only writes to
     * them.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView transactionIdText;
        public TextView transactionTimeText;
        public TextView transactionTypeText;
        public TextView paymentModeText;
        public TextView transactionAmountText;
        public TextView balanceAmountText;


        public TransactionViewHolder(View itemView) {
            super(itemView);
            transactionIdText =
                    itemView.findViewById(R.id.transactionIdTextView);
            transactionTimeText =
                    itemView.findViewById(R.id.transactionTimeTextView);
            transactionTypeText =
                    itemView.findViewById(R.id.transactionTypeTextView);
            paymentModeText =
                    itemView.findViewById(R.id.modeOfPaymentTextView);
            transactionAmountText =
                    itemView.findViewById(R.id.transactionAmountTextView);
            balanceAmountText =
                    itemView.findViewById(R.id.balanceAmountTextView);
        }
    }
}
