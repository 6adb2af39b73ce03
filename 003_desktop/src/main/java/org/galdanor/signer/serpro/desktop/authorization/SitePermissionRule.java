package org.galdanor.signer.serpro.desktop.authorization;

/**
 * Representa uma regra de permissão para um site/comando
 */
public class SitePermissionRule {

	public enum Permission {
		PERMITIDO,
		BLOQUEADO
	}
	public enum Duration {
		SESSAO,
		PERMANENTE
	}

	private String site;
	private String command;
	private Permission permission;
	private Duration duration;

	/** Instante (epoch ms) em que a regra foi decidida. */
	private long timestamp;

	/** Instante (epoch ms) em que a regra expira; {@code 0} = não expira. */
	private long expiresAt;
	public SitePermissionRule() {
	}
	public SitePermissionRule(String site, String command, Permission permission, Duration duration) {
		this(site, command, permission, duration, 0L);
	}
	public SitePermissionRule(String site, String command, Permission permission, Duration duration, long expiresAt) {
		this.site = site;
		this.command = command;
		this.permission = permission;
		this.duration = duration;
		this.timestamp = System.currentTimeMillis();
		this.expiresAt = expiresAt;
	}
	public String getSite() {
		return site;
	}
	public String getCommand() {
		return command;
	}
	public Permission getPermission() {
		return permission;
	}
	public Duration getDuration() {
		return duration;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}
	public boolean isExpirada() {
		return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
	}
	public boolean matches(String targetSite, String targetCommand) {
		if (targetSite == null || site == null) {
			return false;
		}
		// Regra expirada nunca casa (permissão por tempo).
		if (isExpirada()) {
			return false;
		}
		if (!site.equalsIgnoreCase(targetSite)) {
			return false;
		}
		// "*" bate com qualquer comando; senão exige igualdade (case-insensitive).
		return "*".equals(command) || command.equalsIgnoreCase(targetCommand);
	}

	@Override
	public String toString() {
		return "SitePermissionRule{" +
					"site='" + site + '\'' +
					", command='" + command + '\'' +
					", permission=" + permission +
					", duration=" + duration +
					(expiresAt > 0 ? ", expiraEm=" + expiresAt : "") +
					'}';
	}
}
