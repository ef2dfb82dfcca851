/*
 * Gives an INodeProxy whose lifecycle and messaging methods do nothing, whose commit returns a new
 * empty list whatever it is given, and whose executeCQL returns null.
 */
package mdtc.impl.proxy;

import com.google.common.collect.Lists;

import java.util.List;

import mdtc.api.transaction.client.ResultSet;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.message.IMessage;

public class AbstractNodeProxy implements INodeProxy {

	public void start() {
	}

	public void stop() {
	}

	public void send(IMessage message) {
	
	}

	public void onReceived(IMessage message) {

	}
	
	public List<TItem> commit(List<TItem> items) {
		return Lists.newArrayList();
	}

	@Override
	public ResultSet executeCQL(String cql) {
		return null;
	}

	@Override
	public void prepareCQL(String prepareSatement) {
		
	}
}
