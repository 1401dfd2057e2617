package wan.util.cardreader;

/**
 * One row of the card's history: the transaction type's name, its amount and the balance after it,
 * as the texts that the list shows.
 */
public class TransactionItem
{
	final String type;
	final String time;
	final String techTime;

	public TransactionItem(String type, String time, String techTime)
	{
		this.type = type;
		this.time = time;
		this.techTime = techTime;
	}
}
