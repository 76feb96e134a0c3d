/*
 * Stand-in for the ClearTrust Admin API (a sign-in service, not rebuilt here); see APIServerProxy.
 */
package zenvatia.api.client;

public interface IEntity {

	ISparseData getExplicitEntitlements();
}
