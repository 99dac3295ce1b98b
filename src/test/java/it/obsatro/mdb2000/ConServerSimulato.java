package it.obsatro.mdb2000;

import org.junit.After;
import org.junit.Before;

import stubserver.ServerSimulato;

/** Base dei test che parlano col server simulato: lo avvia prima di ogni test e lo ferma dopo. */
public abstract class ConServerSimulato {

	protected ServerSimulato server;

	@Before
	public void avviaServer() throws Exception {
		server = ServerSimulato.avvia();
	}

	@After
	public void fermaServer() {
		server.ferma();
	}
}
