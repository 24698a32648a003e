/*
 * Handles broadcast replies for the firmware-upgrade operation and passes them to native code.
 * Intents with another operation or no status are dropped. A ready-detected status updates a
 * static flag, which firmwareExists() reads, and forwards it as "1" or "0". Every other status
 * forwards a text description.
 */
package ru.quaralix.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.quaralix.common.GhLogger;

public class SystemServiceResponseReceiver extends BroadcastReceiver {

	private static final String TAG = "wso_ss_receiver";
	/**
	 * Static, so it is shared by all receiver instances and lasts for the process; it is false
	 * until a ready-detected broadcast sets it.
	 */
	private static boolean firmwareExists_ = false;

	public static boolean firmwareExists() {
		return firmwareExists_;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		String operation = intent.getStringExtra("operation");
		String code = intent.getStringExtra("code");
		String status = intent.getStringExtra("status");

		// The null test comes first so that equals is never called on a missing extra.
		if (operation == null || (!operation.equals("UPGRADE_FIRMWARE"))) {
			return;
		}

		if (status == null) {
			return;
		}

		if (status.equals("10001")) { // FIRMWARE_READY_DETECTED
			String payload = intent.getStringExtra("payload");

			// A missing payload, or any value but "1" (for example "0" or "true"), counts as no
			// firmware.
			if (payload != null && payload.equals("1")) {
				firmwareExists_ = true;
			} else {
				firmwareExists_ = false;
			}

			// The flag is stored before this call, so firmwareExists() already matches what native
			// code receives.
			SystemServiceResponseReceiverJavaNatives.firmwareReadyDetected(firmwareExists_ ? "1" : "0");
			GhLogger.log(TAG, "FIRMWARE_READY_DETECTED");
		} else if (status.equals("10002")) { // FIRMWARE_DOWNLOAD_PROCESS_DESCRIPTION
			String payload = intent.getStringExtra("payload");

			// Unlike the fallback branch, this forwards the payload even when it is null.
			SystemServiceResponseReceiverJavaNatives.firmwareDownloadProcessDescription(payload);
		} else if (status.equals("4004") || status.equals("4005")) { // 4004 - фема последней версии  4005 - фема недоступно
			// One of the two branches below always overwrites this value.
			String desc = "";

			if (status.equals("4004")) {
				desc = "Установлена самая свежая версия ОС";
			} else if (status.equals("4005")) {
				desc = "Не удалось скачать информацию об обновлении";
			}

			SystemServiceResponseReceiverJavaNatives.firmwareDownloadProcessDescription(desc);
		} else {
			String payload = intent.getStringExtra("payload");

			// Unknown statuses with no payload are ignored, so no null description reaches native
			// code.
			if (payload == null) {
				return;
			}

			SystemServiceResponseReceiverJavaNatives.firmwareDownloadProcessDescription(payload);
		}
	}
}
