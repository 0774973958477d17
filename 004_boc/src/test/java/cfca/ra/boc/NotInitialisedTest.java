/*
 * Expects both getInstance calls to throw when the matching init has not been called.
 */
package cfca.ra.boc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NotInitialisedTest {

	@Test
	void serversRefuseBeforeInit() {
		assertThrows(Exception.class, IdentifyServer::getInstance);
		assertThrows(Exception.class, TPCServer::getInstance);
	}
}
