/*
 * Turns a list of transactions into a gist description and a set of gist files. The constructor
 * collects each transaction's origin (protocol, host, port) into a sorted set. describe uses that
 * set to name the hosts, and buildFiles uses its size to choose between short and full file names.
 * Each transaction gives a request file and a response file, kept in insertion order under
 * numbered names.
 */
package com.xk72.charles.publish;

import com.xk72.charles.model.Transaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.egit.github.core.GistFile;

final class GistContentBuilder
{
	final List<Transaction> transactions;
	final SortedSet<String> hosts;

	public GistContentBuilder(List<Transaction> transactions)
	{
		this.transactions = transactions;
		this.hosts = new TreeSet<String>();
		for (Transaction transaction : transactions)
			hosts.add(originOf(transaction));
	}

	private static String originOf(Transaction transaction)
	{
		StringBuffer buf = new StringBuffer();

		if (transaction.getProtocol() != null)
		{
			buf.append(transaction.getProtocol());
			buf.append("://");
		}

		buf.append(transaction.getHost());

		if (transaction.getPort() != -1)
		{
			buf.append(":");
			buf.append(transaction.getPort());
		}

		return buf.toString();
	}

	private boolean isSingleTarget()
	{
		// True for a single transaction, or when every transaction shares one origin. In that case
		// the origin adds nothing to the file names.
		return transactions.size() == 1 || hosts.size() == 1;
	}

	public final String describe()
	{
		if (transactions.size() == 1)
		{
			Transaction transaction = transactions.get(0);
			return "Transaction to " + transaction.toString();
		}
		else
		{
			StringBuilder buf = new StringBuilder(transactions.size() + " transactions to ");
			appendHostList(buf, hosts);
			return buf.toString();
		}
	}

	private static void appendHostList(StringBuilder buf, SortedSet<String> hosts)
	{
		if (hosts.size() == 1)
		{
			buf.append(hosts.first());
		}
		else
		{
			Iterator<String> iter = hosts.iterator();
			while (iter.hasNext())
			{
				String host = iter.next();
				if (iter.hasNext())
				{
					// not last item
					buf.append(host).append(',').append(' ');
				}
				else
				{
					// last item
					buf.setLength(buf.length() - 2);
					// Drops the ", " left after the previous host so the last two are joined by
					// "and". For hosts a, b and c this gives "a, b and c".
					buf.append(" and ").append(host);
				}
			}
		}
	}

	Map<String, GistFile> buildFiles()
	{
		Map<String, GistFile> map = new LinkedHashMap<String, GistFile>();
		int transactionIndex = 0;
		for (Transaction t : transactions)
		{
			// Zero-padded to three digits ("001", "002") so the file names keep the transaction
			// order.
			String prefix = String.format("%03d", ++transactionIndex);
			// With a single target only the file part is used, because the origin would repeat in
			// every name. Otherwise the full transaction text tells the files apart.
			String baseName = isSingleTarget() ? t.getFile() : t.toString();
			String fileName = String.format("%s - %s", prefix, baseName.replace('/', '\\'));

			// Request
			GistPublisher.putFile(map, fileName + " - request.http", GistPublisher.buildHeadersAndBody(t.getRequestHeader(), t.getDecodedRequestBodyAsString()));

			// Response
			GistPublisher.putFile(map, fileName + " - response.http", GistPublisher.buildHeadersAndBody(t.getResponseHeader(), t.getDecodedResponseBodyAsString()));

		}
		return map;
	}
}
