/*
 * Enumerates every kind of message exchanged between nodes and pairs each constant with a string
 * id. Both getId and toString return that id, so log lines and string concatenation show the id
 * rather than the constant name.
 */
package mdtc.api.transaction.message;

public enum MessageType {
    Register("Register"),

    Start("Start"),

    ForwardPass("ForwardPass"),

    BackwardPass("BackwarPass"),

    HB("HeartBeat"),

    TransactionRequest("TransactionRequest"),

    TransactionResponse("TransactionResponse"),

    InitView("InitView"),

    MajorityVote("MajorityVote"),

    MajorityVoteStart("MajorityVoteStart"),

    MajorityVoteDone("MajorityVoteDone"),

    Catchup("CatchUp"),

    TranEndPoint("GetTransactionEndpoint"),

    AddDependency("AddTransactionDependency"),

    CheckDependency("CheckTransactionDependency"),

    DependencyCheckResult("DependencyCheckResult"),

    CQLPrepare("CQLPrepare"),

    CQLRequest("CQLRequest"),

    AcquireLocks("AcquireLocks"),

    ReleaseLocks("ReleaseLocks"),

    LocksAcquired("LocksAcquired"),

    Commit("Commit"),

    Committed("Committed"),

    NewTxn("NewTransaction"),

	ReadonlyTxn("ReadonlyTransaction"),
	
	ReadonlyResult("ReadonlyTransactionResult"),
	
	ReadolnyReturnCheck("ReadonlyReturnConditionCheck"),

    ReadonlyCheckDone("ReadonlyCheckDone"),

    TxnBactch("TransactionBatch"),

    TxnFromRemote("TransactionFromRemoteDC"),

    Abort("AbortTransaction"),

    TwoPLExecute("2PLExecute"),

    TwoPLExecuted("2PLExecuted"),

    TwoPLSync("2PLSync"),

    TwoPLSynced("2PLSynced"),

    OCCExecute("OCCExecute"),

    OCCExecuted("OCCExecuted"),

    OCCCommit("OCCCommit"),

    OCCAbort("OCCAbort"),

    OCCSync("OCCSync"),

    OCCSynced("OCCSynced"),
    OCCCommited("OCCCommited"),

    OCCWriteToKVStore("OCCWriteToKVStore");

    /**
     * The display string for the constant, which can differ from the constant name: HB carries
     * "HeartBeat" and TwoPLExecute carries "2PLExecute".
     */
    private String id;

    MessageType(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

	/**
	 * Replaces the default name-based toString, so "[" + type + "]" in the message classes prints
	 * the id, such as "[TransactionBatch]" for TxnBactch.
	 */
	@Override
    public String toString() {
        return this.id;
    }

}
