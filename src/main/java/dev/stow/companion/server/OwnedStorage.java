/*
 * Getter and setter for an Owner, which AreaClaimServer uses on container block entities.
 */
package dev.stow.companion.server;

import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;

public interface OwnedStorage {
    Owner stow$owner();
    void stow$owner(Owner value);
}
