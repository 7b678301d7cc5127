/*
 * Installs or removes a boot menu tree under /system, sets a bypass flag file, chooses the default
 * boot mode and reboots the device, all through root shell commands. On create it extracts the apk
 * entries under the "assets" prefix into the app's files directory, which supplies the busybox and
 * bootmenu.tar that installing uses. Install and uninstall run one shell script on a worker thread
 * and post start, done or error messages to a Handler on the UI thread, which shows progress and
 * then re-checks whether /system/bootmenu exists. The shared field enable holds that check: it
 * picks what Install does and which buttons are usable. The boot mode picked in a single-choice
 * dialog is written to a config file, and onResume reads it back to label a button.
 */
package com.elraria.defybootmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Boot extends Activity {
	/**
	 * Prefix of the apk entries to extract; its length is also cut from each entry name, so
	 * "assets/busybox" becomes "/busybox" under the files directory.
	 */
	static final String ZIP_FILTER = "assets";
	static final String LOGTAG = "Bootmenu";
	static final int BUFSIZE = 4096;
	private static final int DIALOG = 0;

	private EditText editText1;
	/**
	 * Set at construction, before onCreate. Only MSG_TASK_DONE refreshes it, and it decides
	 * whether the Install button installs or uninstalls.
	 */
	boolean enable =isFolderExists();
	private Button install;
	private Button reboot2bm;
	private Button reboot2rv;
	private ToggleButton toggleButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Runs before any button is wired, so busybox and bootmenu.tar are already in the files
		// directory when Install is first tapped.
		unzipAssets();
		boolean bypassEnabled = getBypassState();
		install = (Button) findViewById(R.id.Install);
		install.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// enable false means /system/bootmenu was missing when last checked, so the tap
				// installs; otherwise it uninstalls.
				if (!enable) {
					installRecovery();
				} else{
					uninstallRecovery();
				}
			}
		});
		Button reboot = (Button) findViewById(R.id.Reboot);
		reboot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reboot();
			}
		});
		Button qreboot = (Button) findViewById(R.id.QReboot);
		qreboot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qreboot();
			}
		});
		
		reboot2rv = (Button) findViewById(R.id.Reboot2rv);
		reboot2rv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reboot2rv();
			}
		});
		
		reboot2bm = (Button) findViewById(R.id.Reboot2bm);
		reboot2bm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG);
			}
		});
		

		toggleButton = (ToggleButton) findViewById(R.id.toggleButton1);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// checked means the boot menu is shown, i.e. bypass is off
				if(toggleButton.isChecked()){
					try {
						Helper.runSuCommand(Boot.this,"echo no > /data/.bootmenu_bypass");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Helper.runSuCommand(Boot.this,"echo yes > /data/.bootmenu_bypass");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The three boot-menu actions are usable only while the folder exists; MSG_TASK_DONE
		// applies the same rule after each install or uninstall.
		if (!enable) {
			reboot2bm.setEnabled(false);
			toggleButton.setEnabled(false);
			reboot2rv.setEnabled(false);
		}else{
			reboot2bm.setEnabled(true);
			toggleButton.setEnabled(true);
			reboot2rv.setEnabled(true);
		}
		// Checked means bypass is off. The listener is already attached, so any state change made
		// here fires it and rewrites the flag file through su.
		if (!bypassEnabled) {
    		toggleButton.setChecked(true);
         } else {
        	toggleButton.setChecked(false);
         }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG:
			// The listener keeps the last tapped index and starts at 0, matching item 0
			// preselected below, so OK without a tap picks the first entry. Android caches a
			// dialog made here, so this listener and its last choice are reused on later shows.
			ChoiceOnClickListener listener = new ChoiceOnClickListener();
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.default_mode_title)
					.setSingleChoiceItems(R.array.howtoboot, 0, listener)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int choicewhich = listener.getWhich();
									Resources res = getResources();
									// The two arrays are read in parallel: the value at the chosen
									// index goes to the config file, and the label at the same
									// index goes on the button. Choosing index 1 writes the second
									// value and shows the second label.
									String howtoboot = res.getStringArray(R.array.howtoboot_value)[choicewhich];
									String howtobootStr= res.getStringArray(R.array.howtoboot)[choicewhich]; 
									try {
										// The remount's exit code is not checked. Only a non-zero
										// code from the write below leads to the failure alert.
										Helper.runSuCommand(Boot.this,"mount -oremount,rw /dev/block/mmcblk1p21 /system");
	 									if (Helper.runSuCommand(Boot.this,"echo "+ howtoboot +" > /system/bootmenu/config/default_bootmode.conf") != 0)
	 										throw new IOException("default_bootmode.conf not written");
	 									System.out.println(howtoboot);
	 									// Reached only if the mode was written.
	 									reboot2bm.setText(getString(R.string.boot_mode,howtobootStr));
									} catch (Exception e) {
										new AlertDialog.Builder(Boot.this).setPositiveButton(android.R.string.ok, null)
												.setTitle("操作失败").create().show();
									}
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
			break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {

		super.onResume();
		if(!enable){
			install.setText(R.string.install);
		}else{
			install.setText(R.string.uninstall);
		}
		// getBootModeTitle falls back to the bootmenu string when the config file is missing or
		// holds an unknown value.
		reboot2bm.setText(getString(R.string.boot_mode, getBootModeTitle()));
	}
	
	/**
	 * Returns true only when /system/bootmenu exists. An exception from the check also yields
	 * false. It is called when the field is initialised and again after each finished task.
	 */
	private boolean isFolderExists(){
		File file = new File("/system/bootmenu");
		try{
		if(file.exists()){
			return true;
		}
		}catch(Exception ex){
			return false;
		}
		return false;
	}
	
    /**
     * Returns true only if the file exists, is readable and its first line is exactly "yes". An
     * empty file gives a null line, and the resulting exception is caught, so the result is false.
     */
    private boolean getBypassState() {
        File bypass = new File("/data/.bootmenu_bypass");

        try {
            if (bypass.exists() && bypass.canRead()) {
                FileReader fr = new FileReader(bypass);
                BufferedReader br = new BufferedReader(fr);
                String state = br.readLine();

                br.close();
                fr.close();
                return (state.equals("yes"));
            }
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

	/**
	 * For each matching entry the prefix is cut, parent folders are made and the data is copied,
	 * then the file is made executable. Example: "assets/bootmenu.tar" becomes filesDir +
	 * "/bootmenu.tar". An IOException is logged and ends the loop, which skips the rest of the
	 * entries.
	 */
	void unzipAssets() {
		String apkPath = getPackageCodePath();
		String mAppRoot = getFilesDir().toString();
		try {
			File zipFile = new File(apkPath);
			long zipLastModified = zipFile.lastModified();
			ZipFile zip = new ZipFile(apkPath);
			Vector<ZipEntry> files = getAssets(zip);
			int zipFilterLength = ZIP_FILTER.length();
			for (final Enumeration<?> entries = files.elements(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) (entries.nextElement());
				String path = entry.getName().substring(zipFilterLength);
				File outputFile = new File(mAppRoot, path);
				outputFile.getParentFile().mkdirs();
				// skip files already extracted after the apk was last modified
				if (outputFile.exists()) {
					// Same size and a file time newer than the apk count as already extracted. A
					// changed apk or a different size forces a fresh copy.
					if (entry.getSize() == outputFile.length()) {
						if (zipLastModified < outputFile.lastModified())
							continue;
					}
				}
				// copyStreams closes fos through its buffered wrapper, so only the input stream is
				// closed here.
				FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream is = zip.getInputStream(entry);
				copyStreams(is, fos);
				is.close();
				// The chmod process is started but not waited on.
				Runtime.getRuntime().exec(
						"chmod 755 " + outputFile.getAbsolutePath());
			}
			zip.close();
		} catch (IOException e) {
			Log.e(LOGTAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * Copies in BUFSIZE chunks until read returns -1. Closing the buffered stream also closes fos.
	 * Errors are logged, not thrown, so the caller carries on even if the copy stopped part way.
	 */
	void copyStreams(InputStream is, FileOutputStream fos) {
		BufferedOutputStream os = null;
		try {
			int count = 0;
			byte data[] = new byte[BUFSIZE];
			os = new BufferedOutputStream(fos, BUFSIZE);
			while ((count = is.read(data, 0, BUFSIZE)) != -1)
				os.write(data, 0, count);
			os.flush();
		} catch (IOException e) {
			Log.e(LOGTAG, "Exception while copying: " + e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				Log.e(LOGTAG, "Exception while closing the stream: " + e);
			}
		}
	}

	/**
	 * Keeps, in zip order, every entry whose name starts with ZIP_FILTER.
	 */
	public Vector<ZipEntry> getAssets(ZipFile zip) {
		Vector<ZipEntry> list = new Vector<ZipEntry>();
		for (final Enumeration<?> entries = zip.entries(); entries
				.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) (entries.nextElement());
			if (entry.getName().startsWith(ZIP_FILTER))
				list.add(entry);
		}
		return list;
	}

	private Process process = null;

	/**
	 * Starts a single su process lazily and keeps it in process for later calls; the method is
	 * synchronized, and onDestroy destroys that process. Returns the exit code, or -1 if starting,
	 * writing or waiting throws.
	 */
	private synchronized int rootCMD(String cmd) {
		int result = -1;
		DataOutputStream os = null;
		try {
			InputStream es = null;
			if (null == process)
				process = Runtime.getRuntime().exec("su");
			es = process.getErrorStream();
			BufferedReader bre = new BufferedReader(new InputStreamReader(es),
					8192);
			os = new DataOutputStream(process.getOutputStream());
			String line;
			os.writeBytes(cmd + "\n");
			os.flush();
			while ((line = bre.readLine()) != null) {
				Log.v(LOGTAG, line);
			}
			result = process.waitFor();
			if (result == 0) {
				Log.v(LOGTAG, cmd + " exec success");
			} else {
				Log.v(LOGTAG, cmd + " exec with result" + result);
			}
			os.close();
		} catch (IOException e) {
			Log.e(LOGTAG, e.getLocalizedMessage());
		} catch (InterruptedException e) {
			Log.e(LOGTAG, e.getLocalizedMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		if (null != process) {
			process.destroy();
		}
		super.onDestroy();
	}

	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_DONE = 1;
	private static final int MSG_TASK_ERROR = 2;
	/**
	 * Built when the activity is constructed on the UI thread, so messages sent from the worker
	 * threads are handled there. Each worker sends MSG_TASK_START first, and this handler
	 * processes messages in order, so progress is set before DONE or ERROR dismisses it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_START:
				progress = ProgressDialog.show(Boot.this, "提示",
						"操作进行中，请稍候...");
				break;
			case MSG_TASK_DONE:
				progress.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(Boot.this);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setTitle("操作完成");
				builder.create().show();
				// Re-reads the folder from disk so the next Install tap does the opposite action.
				enable = isFolderExists();
				if(!enable){
					install.setText(R.string.install);
				}else{
					install.setText(R.string.uninstall);
				}
				reboot2bm.setEnabled(enable);
				toggleButton.setEnabled(enable);
				reboot2rv.setEnabled(enable);
				break;
			case MSG_TASK_ERROR:
				progress.dismiss();
				AlertDialog.Builder task_error = new AlertDialog.Builder(
						Boot.this);
				task_error.setPositiveButton(android.R.string.ok, null);
				task_error.setTitle("操作失败");

				task_error.create().show();
				break;
			}
		}
	};
	/**
	 * Set by MSG_TASK_START and dismissed by MSG_TASK_DONE or MSG_TASK_ERROR.
	 */
	ProgressDialog progress = null;

	/**
	 * Unpacks the tar into /cache, replaces /system/bootmenu with the unpacked /cache/system tree,
	 * then links the bootmenu binaries into /system/bin.
	 */
	private void installRecovery() {
		new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			public void run() {
				mHandler.sendEmptyMessage(MSG_TASK_START);
				String filepath = getFilesDir().getAbsolutePath();
				String busyboxPath = filepath + "/busybox";
				String bootmenutar = filepath + "/bootmenu.tar";
				StringBuilder command = new StringBuilder();
				// The steps are joined with ';', so each one runs even if an earlier one fails. A failed
				// extraction or copy is kept in "failed" and makes the exit code non-zero.
				command.append(busyboxPath + " mount -oremount,rw /system ; ");
				command.append(busyboxPath + " rm -R /cache/system ; ");
				command.append(busyboxPath + " tar xf " + bootmenutar + " -C /cache || failed=1 ; ");
				command.append(busyboxPath + " rm -R /system/bootmenu ; ");
				command.append(busyboxPath + " cp -Rf /cache/system/* /system || failed=1 ; ");
				command.append(busyboxPath + " ln -sf /system/bootmenu/binary/bootmenu /system/bin/bootmenu ; ");
				command.append(busyboxPath + " ln -sf /system/bootmenu/binary/logwrapper.bin /system/bin/logwrapper.bin ; ");
				// The original logwrapper is kept as logwrapper.bak, and uninstall moves it back,
				// before the name is pointed at bootmenu.
				command.append(busyboxPath + " mv /system/bin/logwrapper /system/bin/logwrapper.bak ; ");
				command.append(busyboxPath + " ln -sf /system/bin/bootmenu /system/bin/logwrapper ; ");
				command.append(busyboxPath + " chmod -R 755 /system/bootmenu ; ");
				command.append(busyboxPath + " chmod 755 /system/bin/bootmenu /system/bin/logwrapper.bin ; ");
				// If the read-only remount fails, exit is skipped and the script ends with the
				// remount's non-zero status, which is also reported as an error.
				command.append(busyboxPath + " mount -oremount,ro /system && exit ${failed:-0} ; ");

				try {
					Process p = Helper.runSuCommandAsync(Boot.this, command.toString());
					// Blocking here is on the worker thread; only the Handler touches the views.
					int result = p.waitFor();
					mHandler.sendEmptyMessage((result == 0) ? MSG_TASK_DONE
							: MSG_TASK_ERROR);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_TASK_ERROR);
				}
			}
		}).start();
	}
	private void uninstallRecovery() {
		new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			public void run() {
				mHandler.sendEmptyMessage(MSG_TASK_START);
				String filepath = getFilesDir().getAbsolutePath();
				String busyboxPath = filepath + "/busybox";
				StringBuilder command = new StringBuilder();
				command.append(busyboxPath + " mount -oremount,rw /system ; ");
				// This undoes the install steps: it restores logwrapper, then removes the links
				// and the bootmenu tree. A failed removal of the tree makes the exit code non-zero.
				command.append(busyboxPath + " mv /system/bin/logwrapper.bak /system/bin/logwrapper  ; ");
				command.append(busyboxPath + " rm /system/bin/logwrapper.bin /system/bin/bootmenu ; ");
				command.append(busyboxPath + " rm -R /system/bootmenu || failed=1 ; ");
				// Same exit rule as install: the saved failure code counts only if the read-only
				// remount succeeds; otherwise the remount's own non-zero status stands.
				command.append(busyboxPath + " mount -oremount,ro /system && exit ${failed:-0} ; ");

				try {
					Process p = Helper.runSuCommandAsync(Boot.this, command.toString());
					int result = p.waitFor();
					mHandler.sendEmptyMessage((result == 0) ? MSG_TASK_DONE
							: MSG_TASK_ERROR);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_TASK_ERROR);
				}
			}
		}).start();
	}

	/**
	 * Runs on a thread so the su call does not block the UI; any exception is ignored.
	 */
	private void reboot() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Helper.runSuCommand(Boot.this,"reboot");
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	private void qreboot() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Kills the system_server process instead of rebooting the whole device.
					Helper.runSuCommand(Boot.this,"killall system_server");
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Returns the first line, trimmed. It returns null if the file is missing, unreadable or
	 * empty. Closing the reader again in finally does no harm.
	 */
	public String getBootMode() {
		File file = new File("/system/bootmenu/config/default_bootmode.conf");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = reader.readLine();
			System.out.println(tempString);
			reader.close();
			return tempString == null ? null : tempString.trim();

		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Example: if the file holds the third entry of howtoboot_value, the third entry of howtoboot
	 * is returned.
	 */
	public String getBootModeTitle(){
		String mode=getBootMode();
		 Resources res = getResources();
		 String[] modeValue = res.getStringArray(R.array.howtoboot_value);
		 String[] modeEntry = res.getStringArray(R.array.howtoboot);
		if(mode!=null ){
			for(int i = 0,j=modeValue.length;i<j;++i){
				if(mode.equals(modeValue[i])){
					return modeEntry[i];
				}
			}
		}
		return getString(R.string.bootmenu);
	}
	
	/**
	 * Writes "recovery" to a file under /cache, not the /system config the dialog writes, then
	 * reboots, all in one su call.
	 */
	private void reboot2rv() {
		new Thread(new Runnable() {
			public void run() {
				StringBuilder buildstr=new StringBuilder();
				buildstr.append("echo recovery > /cache/default_bootmode.conf;");
				buildstr.append("reboot;");
				try {
					Helper.runSuCommand(Boot.this,buildstr.toString());
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		private int which = 0; 

		public void onClick(DialogInterface dialogInterface, int which) { 
			this.which = which; 
		} 

		public int getWhich() { 
			return which; 
		} 
	}
}
