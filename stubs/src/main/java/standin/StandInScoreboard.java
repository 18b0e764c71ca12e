// Stand-in for Paper's main scoreboard: named teams whose entries are player names, one team per entry.
package standin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInTeam> teams = new ConcurrentHashMap<>();

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (StandInTeam team : teams.values()) {
            if (team.entries.contains(entry)) {
                return team;
            }
        }
        return null;
    }

    private final class StandInTeam implements Team {
        private final String name;
        private final Set<String> entries = ConcurrentHashMap.newKeySet();

        private StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<String> getEntries() {
            return new LinkedHashSet<>(entries);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        @Override
        public void addEntry(String entry) {
            for (StandInTeam other : teams.values()) {
                other.entries.remove(entry);
            }
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public void unregister() {
            // Only drops the team from the board: the object keeps its entries and stays usable,
            // unlike Bukkit, where calls on an unregistered team throw IllegalStateException.
            teams.remove(name);
        }
    }
}
