/*
 * Fills list rows from TransactionItems. It reuses the recycled row when the list passes one in,
 * and otherwise inflates the given layout. The won suffix from resources is appended to the amount
 * and the balance.
 */
package wan.util.cardreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fills one history row (type, amount, balance) from each TransactionItem.
 */
public class TransactionAdapter extends ArrayAdapter<TransactionItem>
{
	private final int layout;

	public TransactionAdapter(Context context, int layout, ArrayList<TransactionItem> items)
	{
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);

		TransactionItem item = getItem(position);
		// The suffix is read once per row and joined by string concatenation, so an amount of 5000
		// shows as "5000" followed by the suffix.
		String won = getContext().getString(R.string.str_korean_won);
		((TextView) row.findViewById(R.id.itemType)).setText(item.type);
		((TextView) row.findViewById(R.id.itemAmount)).setText(item.amount + won);
		((TextView) row.findViewById(R.id.itemBalance)).setText(item.balance + won);
		return row;
	}
}
