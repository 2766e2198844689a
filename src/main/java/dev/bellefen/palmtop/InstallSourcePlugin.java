package dev.bellefen.palmtop;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The in-house "InstallSource" plugin, registered on the bridge by MainActivity. */
@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {}
