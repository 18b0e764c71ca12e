// Stand-in for Paper's org.bukkit.scoreboard.Team.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    Set<String> getEntries();

    boolean hasEntry(String entry);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void unregister();
}
