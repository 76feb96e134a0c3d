/*
 * Stand-in for the ClearTrust Admin API (a sign-in service, not rebuilt here); see APIServerProxy.
 */
package zenvatia.api.client;

public interface ISparseData {

	int size();

	IAPIObject[] getByRange(int from, int to) throws BadArgumentException;
}
