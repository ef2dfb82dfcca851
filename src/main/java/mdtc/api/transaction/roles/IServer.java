package mdtc.api.transaction.roles;

import java.util.List;
import java.util.Map;

import mdtc.api.transaction.core.ITransaction;
import mdtc.api.transaction.core.IView;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TKey;
import mdtc.impl.proxy.INodeProxy;
import mdtc.impl.tsort.TranDependency;

/**
 * Server role within a datacenter; dependency queries are answered against getCurrentView(), so
 * their results can change when the view changes.
 */
public interface IServer extends INode{

	@Override
	NodeID getID();
	
	/**
	 * 获取数据中心的标号
	 *
	 * @return 数据中心的标号
	 */
	int getDatacenterID();

	/**
	 * 在管道中执行事务
	 * 
	 * @param trx
	 *            要执行的事务
	 */
	void forwardPass(ITransaction trx);

	/**
	 * 在管道中回退事务
	 * 
	 * @param trx
	 *            要回退的事务
	 */
	void backwardPass(ITransaction trx);

	void commitToTxnCache(ITransaction trx);
	
	/**
	 * 获取节点当前使用的视图
	 * 
	 * @return 当前的视图
	 */
	IView getCurrentView();
	
	/**
	 * 归还事务
	 * 
	 * @param trx
	 *            要归还的事务
	 */
	boolean returnTransaction(ITransaction trx);

	/**
	 * 当前视图下，节点是否具有指定的依赖
	 * 
	 * @param dependency
	 *            要检查的依赖
	 */
	boolean hasDependency(TranDependency dependency);


	/**
	 * 当前视图下，指定事务是否依赖其他事务
	 * 
	 * @param TID
	 *            要检查的事务
	 */
	boolean hasDependecyToOthers(TID TID);

	/**
	 * Returns the transactions for the given keys, indexed by TID.
	 */
	Map<TID, ITransaction> getTransactions(List<TKey> keys);

	ITransaction getTransaction(TID TID);
	
	void onAborted(ITransaction trx);
	
	void onMajorityVoteDone(ITransaction trx);
	
	INodeProxy getProxy();
}
