// Stand-in for Paper's org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
