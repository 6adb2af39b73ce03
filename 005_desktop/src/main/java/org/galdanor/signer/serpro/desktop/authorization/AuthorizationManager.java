/*
 * Keeps site permission rules in two lists. Session rules live only in memory; permanent rules are
 * loaded once from a JSON file in the user's signer folder and written back after every change.
 * findRule checks session rules first, newest first, then permanent ones, and returns the first
 * rule whose matches accepts the site and command, or null. A single instance is created lazily,
 * and all its public methods except isAuthorizationRequired are synchronized on it.
 */
package org.galdanor.signer.serpro.desktop.authorization;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * The permission rules of the sites that call the signer: session rules in memory, permanent rules in
 * site_permissions.json of the signer folder.
 */
public class AuthorizationManager {

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationManager.class);
    private static AuthorizationManager instance;

    private final Path file = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
            SerproSignerConfigurations.getFolderAssinador(), "site_permissions.json");
    private final List<SitePermissionRule> sessionRules = new ArrayList<SitePermissionRule>();
    private final List<SitePermissionRule> permanentRules = new ArrayList<SitePermissionRule>();

    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }
        return instance;
    }

    private AuthorizationManager() {
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // An empty file, or one that isn't a JSON array of rules, ends in the catch, which
                // leaves no permanent rules.
                permanentRules.addAll(Arrays.asList(new Gson().fromJson(reader, SitePermissionRule[].class)));
            } catch (Exception e) {
                logger.warn("Não foi possível ler as permissões: " + e.getMessage());
            }
        }
    }

    public synchronized SitePermissionRule findRule(String site, String command) {
        // Iterates a fresh copy, so the first match wins by position: session rules before
        // permanent ones.
        for (SitePermissionRule rule : getAllRules()) {
            if (rule.matches(site, command)) {
                return rule;
            }
        }
        return null;
    }

    public synchronized void addSessionRule(SitePermissionRule rule) {
        // Inserted at the front so a newer session rule shadows older ones; duplicates are kept.
        sessionRules.add(0, rule);
    }

    public synchronized void addPermanentRule(SitePermissionRule rule) {
        // Keeps at most one permanent rule per site and command, compared ignoring case. The new
        // rule goes to the end and the file is rewritten.
        permanentRules.removeIf(r -> same(r, rule.getSite(), rule.getCommand()));
        permanentRules.add(rule);
        save();
    }

    public synchronized void removeRule(String site, String command) {
        sessionRules.removeIf(r -> same(r, site, command));
        permanentRules.removeIf(r -> same(r, site, command));
        // The file is rewritten even when only a session rule was removed.
        save();
    }

    public synchronized List<SitePermissionRule> getAllRules() {
        List<SitePermissionRule> all = new ArrayList<SitePermissionRule>(sessionRules);
        all.addAll(permanentRules);
        return all;
    }

    public boolean isAuthorizationRequired() {
        // Returns true unconditionally.
        return true;
    }

    private static boolean same(SitePermissionRule rule, String site, String command) {
        // A stored rule with a null site or command throws a NullPointerException here.
        return rule.getSite().equalsIgnoreCase(site) && rule.getCommand().equalsIgnoreCase(command);
    }

    private void save() {
        // Overwrites the whole file with the permanent list. A failure is only logged, so memory
        // and file can then differ until the next successful save.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new Gson().toJson(permanentRules, writer);
        } catch (Exception e) {
            logger.warn("Não foi possível gravar as permissões: " + e.getMessage());
        }
    }
}
