/*
 * Points Main's private static pathOfProgramms at a temporary folder that holds a shell script
 * named aktualisierer.exe, then calls Main's private callUpdater by reflection. The field is
 * restored in finally, so later tests in the same JVM see the real path. The script logs its
 * argument count, its arguments and its working directory and prints noUpdate, which callUpdater
 * is expected to return.
 */
package com.telvobex.eoshealthtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvobex.eoshealthtransfer.util.VersionUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater in the program's folder is run there with the version, and its answer decides. */
class UpdaterTest {

	@Test
	void updaterRunsInProgramFolderWithVersion(@TempDir Path folder) throws Exception {
		final Path updater = Files.writeString(folder.resolve("aktualisierer.exe"),
				"#!/bin/sh\necho \"$# $* $(pwd -P)\" >> aufrufe.txt\necho noUpdate\n");
		updater.toFile().setExecutable(true);
		final Field path = Main.class.getDeclaredField("pathOfProgramms");
		path.setAccessible(true);
		final Object before = path.get(null);
		path.set(null, folder + File.separator);
		try {
			final Method callUpdater = Main.class.getDeclaredMethod("callUpdater");
			callUpdater.setAccessible(true);
			assertEquals("noUpdate", callUpdater.invoke(null));
		} finally {
			path.set(null, before);
		}
		// The log is expected to show one argument, the version from VersionUtil, and the program
		// folder as the working directory. toRealPath matches pwd -P, which resolves symbolic
		// links in the temporary path.
		assertEquals(List.of("1 " + new VersionUtil().getVersion() + " " + folder.toRealPath()),
				Files.readAllLines(folder.resolve("aufrufe.txt")));
	}
}
