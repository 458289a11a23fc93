/*
 * Stands in for the host's open(2) of a directory under Robolectric. BetaMedicalRecovery.restore
 * makes the rename of a recovered store durable with Os.open(<databases dir>, O_RDONLY, 0),
 * Os.fsync and Os.close. Robolectric's ShadowLinux opens every path through RandomAccessFile,
 * which cannot open a directory, so that open fails with EIO. This shadow of libcore.io.Linux
 * hands back a descriptor for an existing directory and leaves every other path to ShadowLinux.
 * Robolectric gives fsync and close no native body, so syncing and closing that descriptor do
 * nothing, as they do for files there. Registered for every test in robolectric.properties: the
 * shadow belongs to the one Linux object a Robolectric sandbox creates, and test classes share a
 * sandbox, so a per-class @Config would depend on which class ran first.
 */
package com.lorlatro.healthbridge.stubs

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class DirectoryOpenShadow : ShadowLinux() {
    @Implementation
    public override fun open(path: String?, flags: Int, mode: Int): FileDescriptor =
        if (path != null && File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
