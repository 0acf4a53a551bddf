/*
 * The native side of the web app's "AppChrome" calls. MainActivity registers it under that name;
 * no native code calls a method of it.
 */
package br.com.solvivo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppChrome")
public class AppChromePlugin extends Plugin {}
