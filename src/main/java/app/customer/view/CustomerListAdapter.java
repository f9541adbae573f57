/*
 * Shows a list of CustomerRecord objects as cards in a RecyclerView. onCreateViewHolder inflates a
 * card and gives it a DashboardFragment click listener, and CustomerViewHolder looks up the card's
 * views once. onBindViewHolder then fills those views from the record at the given position. The
 * amount owed picks the icon, the background and the id colour, the status picks its own text
 * colour, and a non-empty preference shows two extra rows. The list is held by reference, so the
 * caller's changes appear once RecyclerView rebinds.
 */
package app.customer.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.soldaza.core.common.customer.CustomerRecord;

import com.mb.sp.vkdigital.R;
import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;

import java.util.ArrayList;
import java.util.Locale;

public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.CustomerViewHolder> {

    /**
     * Caller's list, kept without copying. Positions passed to onBindViewHolder index straight
     * into it, so it must not shrink without the adapter being told.
     */
    public ArrayList<CustomerRecord> customers;
    @Override
    public CustomerListAdapter.CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_card_customer_list_1, parent, false);

        // One new listener is made for each inflated card. DashboardFragment's listener class
        // decides what a click does.
        layoutView.setOnClickListener(new DashboardFragment.CustomerItemClickListener());
        return new CustomerViewHolder(layoutView);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBindViewHolder(CustomerListAdapter.CustomerViewHolder holder, int position) {
        TextView custName = holder.nameText;
        TextView custId = holder.idText;
        TextView custNum = holder.numberText;
        TextView custAddress = holder.addressText;
        TextView custAmount = holder.amountText;
        TextView custEndDate = holder.endDateText;
        TextView phone=holder.phoneText;
        TextView vc=holder.vcText;
        TextView status=holder.statusText;
        ImageView typeIcon= holder.typeIcon;
        TextView pref=holder.prefText;
        LinearLayout topLayout=holder.topLayout;
        LinearLayout bottomLayout=holder.bottomLayout;
        LinearLayout cust_list=holder.listLayout;
        int statusColor;
        // Identity and address fields. If any of these throws, the error is printed and binding
        // goes on with the amount.
        try {
            custName.setText(customers.get(position).name);
            custId.setText(customers.get(position).managedCustomerId);
            custNum.setText(customers.get(position).customerId);
            // Hidden again here, although the holder already hides it, so the number is bound but
            // not shown.
            custNum.setVisibility(View.GONE);
            custAddress.setText(customers.get(position).address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Everything from here on shares one catch that drops errors silently. A null status,
        // endDate or userPref throws NullPointerException and stops binding at that field, so the
        // remaining views keep what a recycled holder last showed.
        try {
            // An amount that fails to parse leaves the amount blank and its colours as they were; the
            // fields below are still bound. Locale.US forces a dot separator: "1250.5" becomes "₹
            // 1250.50".
            try {
            String amount = String.format(Locale.US, "₹ %.2f", Float.parseFloat(customers.get(position).totalPayableAmount));
            custAmount.setText(amount);

            // The sign of the amount picks the card's look: "120" gives the red user icon and the
            // unpaid background, "0" gives the green icon and the paid background, and "-50" gives
            // the yellow icon and the excess background. The amount text is black in all three
            // cases.
            if (Double.parseDouble(customers.get(position).totalPayableAmount) > 0) {
                custAmount.setTextColor(Color.BLACK);
                typeIcon.setImageResource(R.drawable.redclruser);
                cust_list.setBackgroundResource(R.drawable.un_paid);
            }else if (Double.parseDouble(customers.get(position).totalPayableAmount) == 0) {
                custAmount.setTextColor(Color.BLACK);
                typeIcon.setImageResource(R.drawable.greenclruser);
                cust_list.setBackgroundResource(R.drawable.paid);
            }
            else {
                custAmount.setTextColor(Color.BLACK);
                typeIcon.setImageResource(R.drawable.yellowcoloruser);
                cust_list.setBackgroundResource(R.drawable.excess);
            }
            // The managed id turns red only for a positive amount. Zero and negative amounts, such
            // as "0.00" or "-50", make it the dark green rgb(1, 120, 17).
            if ( Double.parseDouble(customers.get(position).totalPayableAmount)>0) {
                custId.setTextColor(Color.RED);
            } else {
                custId.setTextColor(Color.rgb(1, 120, 17));
            }
            } catch (Exception e) {
                custAmount.setText("");
                e.printStackTrace();
            }
            // Only the exact, case-sensitive text "Active" gives white. "active", "Suspend" or any
            // other value is shown in red.
            if (customers.get(position).status.equals("Active")) {
                status.setText(customers.get(position).status);
                statusColor=Color.WHITE;
            } else {
                status.setText(customers.get(position).status);
                statusColor=Color.RED;
            }
            status.setTextColor(statusColor);
            // The literal text "null" counts as no date, and the date is then left blank.
            custEndDate.setText("");
            if (!customers.get(position).endDate.equals("null")) {
                custEndDate.setText(customers.get(position).endDate);
            }
            phone.setText(customers.get(position).phone);
            vc.setText(customers.get(position).vcNumber);
            // Both tests reject only the empty string, so a blank value such as " " still counts
            // as a preference and shows both rows. When the rows are hidden, the preference text
            // is not reset.
            if (!customers.get(position).userPref.equals("") && !customers.get(position).userPref.isEmpty()) {
                pref.setText(customers.get(position).userPref);
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }

        }catch (Exception e)
        {
        }
    }


    @Override
    public int getItemCount() {
        // Size of the shared list at the moment RecyclerView asks for it.
        return customers.size();
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public CustomerListAdapter(ArrayList<CustomerRecord> customerList) {
        customers = customerList;
    }
    /**
     * Looks up each card's views once, when the card is inflated, so binding only sets values.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView idText;
        public TextView numberText;
        public TextView addressText;
        public TextView amountText;
        public TextView endDateText;
        public TextView prefText;
        public LinearLayout topLayout;
        public LinearLayout bottomLayout;
        public TextView phoneText;
        public TextView vcText;
        public TextView statusText;
        public ImageView phoneIcon;
        public LinearLayout listLayout;
        public ImageView typeIcon;

        @SuppressLint("WrongConstant")
        public CustomerViewHolder(View itemView) {
            super(itemView);
            nameText =
                    itemView.findViewById(R.id.customerNameTextView);
            idText =
                    itemView.findViewById(R.id.customerIDTextView);
            numberText =
                    itemView.findViewById(R.id.customernumTextView);
            addressText =
                    itemView.findViewById(R.id.customerAddressTextView);
            amountText =
                    itemView.findViewById(R.id.paymentAmountTextView);
            endDateText =
                    itemView.findViewById(R.id.customerEndDateTextView);
            prefText =
                    itemView.findViewById(R.id.pref);
            topLayout =
                    itemView.findViewById(R.id.h1);
            bottomLayout =
                    itemView.findViewById(R.id.h2);
            phoneText =itemView.findViewById(R.id.phone);
            vcText =itemView.findViewById(R.id.vc);
            statusText = itemView.findViewById(R.id.status);
            phoneIcon = itemView.findViewById(R.id.phone_pic);
            listLayout = itemView.findViewById(R.id.cust_list);
            typeIcon = itemView.findViewById(R.id.type);
            numberText.setVisibility(View.GONE);
        }
    }

}
