package mdtc.api.transaction.roles;

import java.util.List;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.data.NodeID;

/**
 * Standby role: set up through onBecomeStandby, then driven by heartbeats and periodic timed
 * tasks.
 */
public interface IStandby extends INode{
	
	/**
	 * 节点作为备用集群启动
	 * 
	 * @param members
	 *            本集群的节点
	 * @param clients
	 *            客户端集群的节点
	 * @param trxs
	 *            未执行完成的事务
	 */
	void onBecomeStandby(List<NodeID> members, List<NodeID> clients, List<ITransaction> trxs);
	
	/**
	 * 执行定时任务
	 */
	void onExecuteTimeredTask();
	
	/**
	 * 收到心跳
	 */
	void onReceivedHB();
	
	void onForwardpassFinished(ITransaction trx);
}
