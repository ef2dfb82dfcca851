/*
 * Turns transaction messages into JSON text and back. One shared Gson instance is configured with
 * a runtime type adapter factory for the IMessage hierarchy. Every call states IMessage as the
 * declared type, so the factory adds a "type" property when writing JSON and uses that property to
 * pick the concrete class when reading it. Callers reach this object only through instance().
 */
package mdtc.api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.io.InputStream;

import mdtc.api.transaction.message.AbortMessage;
import mdtc.api.transaction.message.AddDependencyMessage;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.CQLRequestMessage;
import mdtc.api.transaction.message.CatchupMessage;
import mdtc.api.transaction.message.CheckDependencyMessage;
import mdtc.api.transaction.message.CommitMessage;
import mdtc.api.transaction.message.DependencyResultMessage;
import mdtc.api.transaction.message.HBMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MajorityVoteDoneMessage;
import mdtc.api.transaction.message.MajorityVoteMessage;
import mdtc.api.transaction.message.MajorityVoteStartMessage;
import mdtc.api.transaction.message.NewTxnMessage;
import mdtc.api.transaction.message.ReadonlyResultMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckDoneMessage;
import mdtc.api.transaction.message.ReadonlyReturnCheckMessage;
import mdtc.api.transaction.message.ReadonlyTxnMessage;
import mdtc.api.transaction.message.RegisterMessage;
import mdtc.api.transaction.message.TranEndPointMessage;
import mdtc.api.transaction.message.TransactionMessage;
import mdtc.api.transaction.message.TransactionRequestMessage;
import mdtc.api.transaction.message.TransactionResponseMessage;
import mdtc.api.transaction.message.TxnBatchMessage;
import mdtc.api.transaction.message.TxnFromRemoteMessage;
import mdtc.api.transaction.message.ViewInitMessage;
import mdtc.impl.occ.OCCAbortMessage;
import mdtc.impl.occ.OCCCommitMessage;
import mdtc.impl.occ.OCCCommittedMessage;
import mdtc.impl.occ.OCCExecuteMessage;
import mdtc.impl.occ.OCCExecutedMessage;
import mdtc.impl.occ.OCCSyncMessage;
import mdtc.impl.occ.OCCSyncedMessage;
import mdtc.impl.occ.OCCWritetoKVStoreMessage;
import mdtc.impl.twopl.AcquireLocksMessage;
import mdtc.impl.twopl.LocksAcquiredMessage;
import mdtc.impl.twopl.ReleaseLocksMessage;
import mdtc.impl.twopl.TwoPLExecuteMessage;
import mdtc.impl.twopl.TwoPLExecutedMessage;
import mdtc.impl.twopl.TwoPLSyncMessage;
import mdtc.impl.twopl.TwoPLSyncedMessage;

import org.apache.commons.io.IOUtils;

public class GsonHelper {
	/**
	 * Created on the first call to instance() and reused for every later call.
	 */
	private static GsonHelper instance;
	
	/**
	 * The anonymous subclass captures IMessage as a generic type. Each conversion passes it so
	 * that Gson goes through the factory below rather than the runtime class alone.
	 */
	private final TypeToken<IMessage> messageTypeTocken = new TypeToken<IMessage>() {};
	
	/**
	 * registerSubtype(Class) with no label uses the class's simple name as the "type" value. Two
	 * subtypes with the same simple name would fail at registration with IllegalArgumentException.
	 * Reading JSON whose "type" is missing or unregistered throws JsonParseException. Writing an
	 * IMessage subclass that is not in this list also fails.
	 */
	private final RuntimeTypeAdapterFactory<IMessage> messageTypeFactory 
		= RuntimeTypeAdapterFactory.of(IMessage.class, "type")    
				.registerSubtype(HBMessage.class)
				.registerSubtype(RegisterMessage.class)
				.registerSubtype(TransactionMessage.class)
				.registerSubtype(TransactionRequestMessage.class)
				.registerSubtype(TransactionResponseMessage.class)
				.registerSubtype(ViewInitMessage.class)
				.registerSubtype(MajorityVoteMessage.class)
				.registerSubtype(CatchupMessage.class)
				.registerSubtype(TranEndPointMessage.class)
				.registerSubtype(AddDependencyMessage.class)
				.registerSubtype(CheckDependencyMessage.class)
				.registerSubtype(DependencyResultMessage.class)
				.registerSubtype(CQLRequestMessage.class)
				.registerSubtype(CQLPrepareMessage.class)
				//TWOPL
				.registerSubtype(AcquireLocksMessage.class)
				.registerSubtype(ReleaseLocksMessage.class)
				.registerSubtype(LocksAcquiredMessage.class)
				.registerSubtype(CommitMessage.class)
				//GeoGauss
				.registerSubtype(ReadonlyResultMessage.class)
				.registerSubtype(ReadonlyTxnMessage.class)
				.registerSubtype(ReadonlyReturnCheckDoneMessage.class)
				.registerSubtype(ReadonlyReturnCheckMessage.class)
				//GeoGauss
				.registerSubtype(TxnBatchMessage.class)
				.registerSubtype(TxnFromRemoteMessage.class)
				.registerSubtype(MajorityVoteStartMessage.class)
				.registerSubtype(MajorityVoteDoneMessage.class)
				.registerSubtype(NewTxnMessage.class)
				.registerSubtype(AbortMessage.class)
				//TwoPL
				.registerSubtype(TwoPLExecuteMessage.class)
				.registerSubtype(TwoPLExecutedMessage.class)
				.registerSubtype(TwoPLSyncMessage.class)
				.registerSubtype(TwoPLSyncedMessage.class)
				
				//OCC
				.registerSubtype(OCCExecuteMessage.class)
				.registerSubtype(OCCExecutedMessage.class)
				.registerSubtype(OCCSyncMessage.class)
				.registerSubtype(OCCSyncedMessage.class)
				.registerSubtype(OCCWritetoKVStoreMessage.class)
				.registerSubtype(OCCAbortMessage.class)
				.registerSubtype(OCCCommitMessage.class)
				.registerSubtype(OCCCommittedMessage.class);

	/**
	 * With complex map key serialization, maps whose keys are objects are written as arrays of
	 * key/value pairs instead of using each key's toString(). Without it, such keys could not be
	 * read back.
	 */
	private final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().registerTypeAdapterFactory(messageTypeFactory).create();
	
	private GsonHelper() {}
	
	/**
	 * Returns the single helper and builds it on the first call only.
	 */
	public static GsonHelper instance() {
		if(instance == null) {
			instance = new GsonHelper();
		}
		return instance;
	}
	
	/**
	 * Reads the whole stream as UTF-8 text before parsing. The stream is left open for the caller
	 * to close.
	 */
	public IMessage fromJson(InputStream inputStream) throws IOException {
		String json = IOUtils.toString(inputStream, "UTF-8");
		return gson.fromJson(json, messageTypeTocken.getType());
	}
	
	/**
	 * Malformed or untyped JSON surfaces as Gson's unchecked exceptions, not as the declared
	 * IOException.
	 */
	public IMessage fromJson(String json) throws IOException {
		return gson.fromJson(json, messageTypeTocken.getType());
	}
	
	/**
	 * Passing the IMessage type rather than message.getClass() makes the factory write the "type"
	 * property that fromJson needs.
	 */
	public String toJson(IMessage message) {
		return gson.toJson(message, messageTypeTocken.getType());
	}
	
}
