/*
 * Declares what every node offers: an ID and network address, start and stop, and sending and
 * receiving messages.
 */
package mdtc.api.transaction.roles;

import java.net.InetSocketAddress;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;

public interface INode {
	
	NodeID getID();
	
	void start();
	
	void stop();
	
	void send(IMessage msg);
	
	/**
	 * 节点接收到消息的方法
	 * 
	 * @param msg
	 *            接收到的消息
	 */
	void onReceived(IMessage msg);
	
	InetSocketAddress getAddress();
}
