package br.jus.trf4.assinador.util;

import org.galdanor.signer.policy.engine.factory.PolicyFactory.Policies;

/**
 * Constantes do Assinador.
 */
public final class Constantes {

	/** Política das assinaturas: CAdES com referência básica (AD-RB). */
	public static final Policies POLITICA_ASSINATURA = Policies.AD_RB_CADES_2_3;

	private Constantes() {
	}
}
