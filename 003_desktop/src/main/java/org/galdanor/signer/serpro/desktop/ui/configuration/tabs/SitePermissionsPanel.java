/*
 * Shows the site permission rules kept by the AuthorizationManager singleton in a read-only table,
 * with live filtering by site name, removal of the selected rule and manual or automatic refresh.
 * Every refresh path goes through refreshTable. It pulls all rules, keeps those whose site
 * contains the filter text regardless of case, and replaces the model's snapshot while trying to
 * keep the selected rule selected. A Swing Timer re-runs the refresh every 3 seconds, but only
 * between addNotify and removeNotify, so only while the panel is part of a displayable hierarchy.
 * RulesTableModel turns each rule into display text, and PermissionCellRenderer colours the
 * permission column by that text.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.galdanor.signer.serpro.desktop.authorization.AuthorizationManager;
import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitePermissionsPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SitePermissionsPanel.class);

    // Paleta visual
    private static final Color BG_COLOR = new Color(173, 216, 230);
    private static final Color LABEL_COLOR = new Color(0, 0, 51);

    /**
     * Fetched once per panel. All reads and removals of rules go through this instance.
     */
    private final AuthorizationManager manager = AuthorizationManager.getInstance();

    // Campo de busca
    private JTextField txtFilter;

    // Tabela
    private RulesTableModel tableModel;
    private JTable table;

    // Botões de ação
    private JButton btnRemove;
    private JButton btnRefresh;

    // Timer de atualização automática
    private Timer autoRefreshTimer;

    public SitePermissionsPanel() {
        setBackground(BG_COLOR);
        setLayout(new BorderLayout(8, 8));
        setBorder(new EmptyBorder(12, 14, 12, 14));

        buildUI();
        // buildUI has already created the table, so this first load runs with no selection and no
        // filter, and lists every rule.
        refreshTable(null);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The timer is created only once and reused, so adding and removing the panel repeatedly
        // does not stack timers. Its tick uses the current filter text, which also catches filter
        // changes that produced no key event.
        if (autoRefreshTimer == null) {
            autoRefreshTimer = new Timer(3000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshTable(txtFilter != null ? txtFilter.getText().trim() : null);
                }
            });
            autoRefreshTimer.setRepeats(true);
        }
        autoRefreshTimer.start();
    }

    @Override
    public void removeNotify() {
        // Stopping the timer here ends the periodic refreshes once the panel leaves the
        // displayable hierarchy. addNotify starts it again if the panel comes back.
        if (autoRefreshTimer != null) {
            autoRefreshTimer.stop();
        }
        super.removeNotify();
    }

    private void buildUI() {
        // --- Título + campo de busca ---
        JPanel headerPanel = new JPanel(new BorderLayout(8, 0));
        headerPanel.setBackground(BG_COLOR);

        JLabel lblTitle = new JLabel("Permissões de Sistemas (integração WebSocket)");
        lblTitle.setFont(new Font(Font.DIALOG, Font.BOLD, 13));
        lblTitle.setForeground(LABEL_COLOR);
        headerPanel.add(lblTitle, BorderLayout.WEST);

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        filterPanel.setBackground(BG_COLOR);
        JLabel lblFilter = new JLabel("Buscar:");
        lblFilter.setForeground(LABEL_COLOR);
        txtFilter = new JTextField(18);
        txtFilter.setToolTipText("Filtrar por nome do sistema");
        // The filter is applied on every key release, so the table narrows as the user types.
        txtFilter.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                refreshTable(txtFilter.getText().trim());
            }
        });
        filterPanel.add(lblFilter);
        filterPanel.add(txtFilter);

        headerPanel.add(filterPanel, BorderLayout.EAST);
        add(headerPanel, BorderLayout.NORTH);

        // --- Tabela ---
        tableModel = new RulesTableModel();
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(22);
        table.getTableHeader().setReorderingAllowed(false);
        table.setBackground(Color.WHITE);
        table.setGridColor(new Color(200, 220, 230));

        // Larguras de coluna
        table.getColumnModel().getColumn(0).setPreferredWidth(220);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(150);

        // Coluna "Permissão" com cor verde/vermelha
        table.getColumnModel().getColumn(1).setCellRenderer(new PermissionCellRenderer());

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(580, 260));
        add(scroll, BorderLayout.CENTER);

        // --- Botões na base ---
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnPanel.setBackground(BG_COLOR);

        btnRemove = new JButton("Remover selecionado");
        btnRemove.setToolTipText("Remove a regra selecionada. O sistema poderá pedir autorização novamente.");
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });

        btnRefresh = new JButton("Atualizar");
        btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshTable(txtFilter.getText().trim());
            }
        });

        btnPanel.add(btnRemove);
        btnPanel.add(btnRefresh);

        // Informação sobre duração das regras
        JLabel lblInfo = new JLabel(
                "<html><i>Regras de sessão existem apenas enquanto o Assinador estiver aberto.</i></html>");
        lblInfo.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        lblInfo.setForeground(new Color(80, 80, 80));

        JPanel southPanel = new JPanel(new BorderLayout(0, 4));
        southPanel.setBackground(BG_COLOR);
        southPanel.add(btnPanel, BorderLayout.NORTH);
        southPanel.add(lblInfo, BorderLayout.SOUTH);
        add(southPanel, BorderLayout.SOUTH);
    }

    private void removeSelected() {
        // No row sorter is installed, so the selected view row is used directly as an index into
        // the model's list.
        int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this,
                    "Selecione uma regra para remover.",
                    "Nenhuma seleção",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        SitePermissionRule rule = tableModel.getRule(row);
        int confirm = JOptionPane.showConfirmDialog(this,
                "<html>Remover a regra para o sistema <b>" + rule.getSite()
                + "</b>?<br>O sistema poderá solicitar autorização novamente.</html>",
                "Confirmar remoção",
                JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            // The rule is identified by site and command together, matching how refreshTable
            // restores the selection.
            manager.removeRule(rule.getSite(), rule.getCommand());
            logger.info("[AUTH] Regra removida pelo usuário: {}", rule);
            refreshTable(txtFilter.getText().trim());
        }
    }

    /** Recarrega a tabela aplicando o filtro de texto informado. */
    public void refreshTable(String filter) {
        // Salva seleção atual antes de atualizar
        String selSite = null;
        String selCommand = null;
        // The selected rule is captured before the model is replaced, because fireTableDataChanged
        // clears the selection.
        if (table != null) {
            int sel = table.getSelectedRow();
            // The bounds check guards against a selection index left over from a longer list.
            if (sel >= 0 && sel < tableModel.getRowCount()) {
                SitePermissionRule r = tableModel.getRule(sel);
                selSite = r.getSite();
                selCommand = r.getCommand();
            }
        }

        List<SitePermissionRule> all = manager.getAllRules();
        List<SitePermissionRule> filtered = new ArrayList<SitePermissionRule>();
        for (SitePermissionRule r : all) {
            // A null or empty filter keeps every rule. Otherwise the match is a case-insensitive
            // substring test on the site, so the filter "Gov" matches "portal.gov.br".
            if (filter == null || filter.isEmpty()
                    || r.getSite().toLowerCase().contains(filter.toLowerCase())) {
                filtered.add(r);
            }
        }
        tableModel.setRules(filtered);

        // Restaura seleção após refresh
        if (selSite != null && table != null) {
            // The first rule with the same site, ignoring case, and the same command is
            // reselected; two null commands count as a match. If that rule was removed or filtered
            // out, the table ends up with no selection.
            for (int i = 0; i < filtered.size(); i++) {
                SitePermissionRule r = filtered.get(i);
                boolean mesmoSite = selSite.equalsIgnoreCase(r.getSite());
                boolean mesmoCmd = (selCommand == null)
                        ? (r.getCommand() == null)
                        : selCommand.equalsIgnoreCase(r.getCommand());
                if (mesmoSite && mesmoCmd) {
                    table.setRowSelectionInterval(i, i);
                    break;
                }
            }
        }
    }

    // ================================================================
    // Table Model
    // ================================================================

    private static class RulesTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = {
            "Sistema",
            "Permissão",
            "Duração",
            "Registrado em"
        };

        /**
         * One formatter per model, used only from getValueAt, which runs during table painting.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        private List<SitePermissionRule> rules = new ArrayList<SitePermissionRule>();

        void setRules(List<SitePermissionRule> rules) {
            // The list is copied, so later changes to the caller's list do not alter the rows
            // until setRules is called again.
            this.rules = new ArrayList<SitePermissionRule>(rules);
            fireTableDataChanged();
        }

        SitePermissionRule getRule(int row) {
            return rules.get(row);
        }

        /** Calcula o texto de duração da regra, considerando a expiração quando houver. */
        private String duracao(SitePermissionRule r) {
            // A positive expiry time shows the time left; otherwise the rule's expired flag and
            // its duration kind decide the text.
            long expiraEm = r.getExpiresAt();
            if (expiraEm > 0) {
                long restante = expiraEm - System.currentTimeMillis();
                if (restante <= 0) return "Expirada";
                // The time left is truncated to whole minutes, so anything under a minute shows
                // "Expira em 0 min". Example: 150 minutes gives 2 hours and a remainder of 30,
                // shown as "Expira em 2h 30min"; exactly 120 minutes shows "Expira em 2h".
                long minutos = restante / 60_000L;
                if (minutos >= 60) {
                    long horas = minutos / 60;
                    long resto = minutos % 60;
                    return "Expira em " + horas + "h" + (resto > 0 ? " " + resto + "min" : "");
                }
                return "Expira em " + minutos + " min";
            }
            if (r.isExpirada()) return "Expirada";
            // Any duration other than SESSAO is shown as "Permanente".
            return r.getDuration() == SitePermissionRule.Duration.SESSAO ? "Sessão" : "Permanente";
        }

        @Override
        public int getRowCount() { return rules.size(); }

        @Override
        public int getColumnCount() { return COLUMNS.length; }

        @Override
        public String getColumnName(int col) { return COLUMNS[col]; }

        @Override
        public boolean isCellEditable(int row, int col) { return false; }

        @Override
        public Object getValueAt(int row, int col) {
            SitePermissionRule r = rules.get(row);
            switch (col) {
                case 0: return r.getSite();
                // Any permission other than PERMITIDO is shown as "Bloqueado".
                case 1: return r.getPermission() == SitePermissionRule.Permission.PERMITIDO
                               ? "Permitido" : "Bloqueado";
                case 2: return duracao(r);
                // A timestamp of zero or less is shown as "-" instead of a date.
                case 3: return r.getTimestamp() > 0
                               ? sdf.format(new Date(r.getTimestamp()))
                               : "-";
                default: return "";
            }
        }
    }

    // ================================================================
    // Cell Renderer com cores
    // ================================================================

    private static class PermissionCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable tbl, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            Component c = super.getTableCellRendererComponent(tbl, value, isSelected, hasFocus, row, col);
            // Selected cells keep the table's selection colours, so the green or red only shows on
            // unselected rows.
            if (!isSelected) {
                // Any value other than "Bloqueado", in practice "Permitido", is drawn in green.
                if ("Bloqueado".equals(value)) {
                    c.setForeground(new Color(180, 40, 0));   // vermelho escuro
                } else {
                    c.setForeground(new Color(0, 120, 0));    // verde escuro
                }
            }
            return c;
        }
    }
}
