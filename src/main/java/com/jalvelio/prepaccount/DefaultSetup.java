/*
 * Applies default backup selections from a property store whose keys are directory paths and whose
 * values are either "*" or ';'-separated rule names. Keys starting with *HOME are rebased onto a
 * home directory first. Each entry is handled on its own, so one failing path is logged and the
 * rest still run.
 */
package com.jalvelio.prepaccount;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.selections.FilterManager;
import com.jalvelio.agentservice.selections.FilterManagerLocal;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.type.Cast;

import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DefaultSetup
{
    private static Logger log4j = Logger.getLogger(DefaultSetup.class);

    /**
     * Only this prefix is stripped, so "*HOME/Documents" becomes the home directory plus
     * "/Documents".
     */
    private static final String HOME_PREFIX = "*HOME"; //$NON-NLS-1$
    private static final boolean DEBUG = false;

    public static boolean setDefaultFilters(BackupSetI backupSet)
    {
        Properties props;
        try {
            props = PropertyStore.getDefaultFiltersPropertyStore().getProperties();
        } catch (Exception e) {
            log4j.warn("Exception", e); //$NON-NLS-1$
            // False is returned only here, before any node has been changed.
            return false;
        }
        
        FilterManagerLocal filterManager = FilterManager.createLocal();
        
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String dirpath = Cast.toString(entry.getKey());
            String ruleNames = Cast.toString(entry.getValue());
            
            if (dirpath.startsWith(HOME_PREFIX)) {
                dirpath = resolveHomePath(dirpath);
            }
            
            try {
                FileSystemNode node = backupSet.findFileSystemSelectionNode(dirpath, true, true);
                // Paths with no matching node are skipped without logging.
                if (node == null) {
                    continue;
                }
                // "*" selects the whole node with fixed flags instead of attaching any rules.
                if (ruleNames.equals("*")) {
                    node.setSelectionSet(EnumSet.of(NodeFlag.USER,NodeFlag.INCLUDED,NodeFlag.PERSISTENT));
                } else {
                    // rule names are separated by ';'
                    StringTokenizer token = new StringTokenizer(ruleNames, ";", false); //$NON-NLS-1$
                    // Delimiters are not returned as tokens and empty tokens are dropped, so
                    // "a;;b" yields only "a" and "b".
                    while (token.hasMoreElements()) {
                        String ruleName = token.nextToken();
                        SelectionRule rule = filterManager.getRule(ruleName);
                        // Unknown rule names are skipped silently.
                        if (rule == null) continue;
                        // The node receives the rule's inclusive form, not the rule itself.
                        SelectionRule inclusionRg = rule.getInclusiveRule();
                        node.addRule(inclusionRg);
                    }
                }
            } catch (Exception e) {
                log4j.error("Failed to add default filter", e);
            }
        }
        
        // True even when some entries were skipped or failed.
        return true;
    }
    
    private static String resolveHomePath(String dirpath)
    {
        String userhome;
        // In a service context the home comes from the profiling.user.home setting, falling back
        // to the JVM's user.home only when no settings object exists.
        if (Manager.getInstance().getContext().isService()) {
            UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
            if (userSettings == null) {
                userhome = System.getProperty("user.home"); //$NON-NLS-1$
            } else {
                userhome = userSettings.getString("profiling.user.home"); //$NON-NLS-1$
            }
        } else {
            userhome = System.getProperty("user.home"); //$NON-NLS-1$
        }
        dirpath = dirpath.substring(HOME_PREFIX.length());
        
        dirpath = userhome + dirpath;
        return dirpath;
    }


}
