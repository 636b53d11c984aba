package com.dalrotec.ofertas.storage;

import java.util.List;

/**
 * getByOfertaId and getAll return null, so callers must check for it.
 */
public class Limite {

	public static boolean delete(Limite tuplaLimite) {
		return false;
	}

	public static boolean update(Limite tuplaLimite) {
		return false;
	}

	public static Limite getByOfertaId(String idOferta) {
		return null;
	}

	public static List<Limite> getAll() {
		return null;
	}
}
