// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);

    Team registerNewTeam(String name);

    Set<Team> getTeams();

    Team getEntryTeam(String entry);
}
