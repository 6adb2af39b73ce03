package org.galdanor.signer.serpro.desktop.authorization;

import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.command.RotulosComandos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de autorização para conexões WebSocket.
 *
 * {@code checkAuthorization} pode bloquear uma origem cujas regras foram
 * expressamente definidas como BLOQUEADAS pelo usuário.
 */
public class AuthorizationService {

	private static final Logger logger = LoggerFactory.getLogger(AuthorizationService.class);
	private final AuthorizationManager manager;

	public AuthorizationService() {
		this.manager = AuthorizationManager.getInstance();
	}

	/**
	 * Consulta as permissões salvas para uma origem e um comando, sem solicitar
	 * permissões ao usuário.
	 *
	 * @param site origem informada pelo frontend
	 * @param command rótulo canônico ou comando legado do frontend
	 * @return true somente quando existe uma regra PERMITIDO que não expirou
	 */
	public boolean isPermitido(String site, String command) {
		try {
			SitePermissionRule regra = AuthorizationManager.getInstance().findRule(site, command);
			return regra != null
					&& regra.getPermission() == SitePermissionRule.Permission.PERMITIDO
					&& !regra.isExpirada();
		} catch (Exception e) {
			logger.debug("Nao foi possivel consultar a permissao: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Registra uma permissão temporária (em memória) para a origem, expirando após
	 * {@code minutes}.
	 *
	 * @param site origem da requisição
	 * @param minutes tempo de validade da permissão em minutos
	 */
	public void permitirPorTempo(String site, long minutes) {
		long expiraEm = System.currentTimeMillis() + (minutes * 60L * 1000L);
		AuthorizationManager.getInstance().addSessionRule(new SitePermissionRule(
				site, "*", SitePermissionRule.Permission.PERMITIDO,
				SitePermissionRule.Duration.SESSAO, expiraEm));
		logger.info("[AUTH] Permissao temporaria para " + site + " por " + minutes + " min");
	}

	/**
	 * Registra uma permissão permanente para a origem em TODOS os comandos.
	 *
	 * <p>Usa {@code command = "*"} (wildcard), de modo que a regra case com
	 * qualquer comando enviado pelo frontend.
	 *
	 * @param site origem da requisição
	 */
	public void permitirSempre(String site) {
		AuthorizationManager.getInstance().addPermanentRule(new SitePermissionRule(
				site, "*", SitePermissionRule.Permission.PERMITIDO,
				SitePermissionRule.Duration.PERMANENTE));
		logger.info("[AUTH] Permissao PERMANENTE gravada para " + site + " (todos os comandos)");
	}

	/**
	 * Emite uma notificação nativa quando o Assinador executa um comando pedido
	 * por um site. Usa a bandeja do sistema quando disponível; caso contrário usa
	 * {@code notify-send}. Falhas na notificação são apenas registradas em log.
	 *
	 * @param site origem informada pelo frontend
	 * @param command comando bruto recebido; traduzido antes de ir ao usuário
	 * @param detalhe prévia ou outro contexto opcional da operação
	 */
	public void notificarComandoWebSocket(final String site, final String command, final String detalhe) {
		final String origem = SigningConsent.normalizar(site);
		final String acao = RotulosComandos.paraUsuario(command);
		final String corpo = montarCorpoNotificacao(origem, acao, detalhe);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (SystemTray.isSupported()) {
						TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
						if (icons != null && icons.length > 0) {
							icons[0].displayMessage(
									"Assinador Serpro — Comando executado",
									corpo,
									TrayIcon.MessageType.INFO);
							logger.info("[AUTH] Notificacao de comando enviada: site={} command={} acao={}",
									origem, command, acao);
							return;
						}
					}
					notificarViaNotifySend("Assinador Serpro — Comando executado", corpo);
				} catch (Exception e) {
					logger.debug("[AUTH] Nao foi possivel notificar o comando: {}", e.getMessage());
				}
			}
		});
	}

	/**
	 * Monta a mensagem para o usuário final a partir do rótulo canônico.
	 *
	 * @param origem origem já normalizada para evitar URL completa na tela
	 * @param acao ação já traduzida pelo catálogo canônico
	 * @param detalhe prévia ou outro contexto opcional
	 * @return corpo da notificação nativa
	 */
	static String montarCorpoNotificacao(final String origem, final String acao, final String detalhe) {
		StringBuilder sb = new StringBuilder();
		sb.append("Origem: ").append(origem);
		sb.append("\nAção: ").append(acao);
		if (detalhe != null && !detalhe.trim().isEmpty()) {
			sb.append("\n").append(detalhe);
		}
		return sb.toString();
	}

	private void notificarViaNotifySend(final String titulo, final String mensagem) {
		try {
			ProcessBuilder pb = new ProcessBuilder("notify-send", titulo, mensagem);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			p.waitFor();
			logger.info("[AUTH] Notificacao (notify-send) enviada: {}", titulo);
		} catch (Exception e) {
			logger.debug("[AUTH] notify-send indisponivel: {}", e.getMessage());
		}
	}

	/**
	 * Verifica se a origem foi expressamente cadastrada como BLOQUEADA para o
	 * comando. Ausência de cadastro não autoriza nem bloqueia.
	 *
	 * @param site origem da requisição
	 * @param command comando solicitado
	 * @throws AccessDeniedException se a origem estiver bloqueada
	 */
	public void checkAuthorization(String site, String command) throws AccessDeniedException {
		if (!manager.isAuthorizationRequired()) {
			return;
		}

		SitePermissionRule existing = manager.findRule(site, command);
		if (existing != null && existing.getPermission() == SitePermissionRule.Permission.BLOQUEADO) {
			logger.warn("[AUTH] Site bloqueado (regra existente): site=" + site
					+ " command=" + command);
			notifyBlocked(site);
			throw new AccessDeniedException(site);
		}
	}

	private void notifyBlocked(final String site) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (!SystemTray.isSupported()) {
						return;
					}
					TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
					if (icons != null && icons.length > 0) {
						icons[0].displayMessage(
								"Assinador Serpro — Acesso bloqueado",
								"Solicitação de \"" + site + "\" foi bloqueada.\nAcesse Configurações → Permissões de Sistemas para alterar.",
								TrayIcon.MessageType.WARNING);
					}
				} catch (Exception e) {
					logger.warn("[AUTH] Erro ao exibir notificação de bloqueio: {}", e.getMessage(), e);
				}
			}
		});
	}
}
