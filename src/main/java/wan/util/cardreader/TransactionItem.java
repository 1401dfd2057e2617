package wan.util.cardreader;

/**
 * One row of the card's history: the transaction type's name, its amount and the balance after it,
 * as the texts that the list shows.
 */
public class TransactionItem
{
	/**
	 * Package-private and final: set once here and read directly by code in this package.
	 */
	final String type;
	final String amount;
	final String balance;

	public TransactionItem(String type, String amount, String balance)
	{
		this.type = type;
		this.amount = amount;
		this.balance = balance;
	}
}
