/*
 * Declares an empty interface, so implementing types gain no methods from it.
 */
package mdtc.api.transaction.core;

public interface IConflict {
}
