// Stand-in for Lightman's Currency's ITeam: a team's name, id and who belongs to it.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.UUID;

public interface ITeam {
    String getName();

    long getID();

    boolean isOwner(UUID player);

    /** The owner counts as an admin. */
    boolean isAdmin(UUID player);

    /** Admins and the owner count as members. */
    boolean isMember(UUID player);
}
