/*
 * Declares what a node delegates to its proxy: starting and stopping its endpoint, sending
 * outgoing messages, passing incoming ones to the node, committing items and running or preparing
 * CQL.
 */
package mdtc.impl.proxy;

import java.util.List;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.IMessage;

public interface INodeProxy {
	public void start();

	public void stop();

	public void send(IMessage message);
	
	public void onReceived(IMessage message);
	
	public List<TItem> commit(List<TItem> items);
	
	public ResultSet executeCQL(String cql);

	public void prepareCQL(String prepareSatement);
}
