/*
 * Reads hardware figures from Android system services and from the Linux /proc and /sys files,
 * trying fallbacks in turn and returning -1 when every source fails. Memory comes from
 * ActivityManager on Jelly Bean and later, or from /proc/meminfo otherwise, and is given in bytes.
 * The CPU count comes from the sysfs possible or present range, or else from a count of per-core
 * directories. The maximum frequency is the highest per-core sysfs value, with /proc/cpuinfo as a
 * last resort. Private helpers read first lines and parse numbers, mapping unreadable files to
 * null and malformed numbers to zero.
 */
package com.lanmezo.extras.qos;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

class DeviceInfo {

    /**
     * Accepts per-core directory names made of "cpu" followed only by digits, such as cpu0 or
     * cpu12, and rejects cpufreq or cpuidle. A bare "cpu" also passes, because the digit loop then
     * has nothing to check.
     */
    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            final String fileName = file.getName();
            if (fileName.startsWith("cpu")) {
                for (int i = 3; i < fileName.length(); i++)
                    if (!Character.isDigit(fileName.charAt(i)))
                        return false;
                return true;
            }
            return false;
        }
    };

    public static long getTotalMemory(Context context) {
        // ActivityManager.MemoryInfo.totalMem exists only from Jelly Bean on, hence the version
        // check and the @TargetApi on the helper.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? readActivityMemory(context) : readProcMemInfo();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long readActivityMemory(Context context) {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }

    private static long readProcMemInfo() {
        // The result stays -1 when the file is missing, has no MemTotal line, has no kB unit, or
        // holds a number that does not parse to a positive value.
        long result = -1;
        final File file = new File("/proc/meminfo");

        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line = null;
                while ((line = reader.readLine()) != null)
                    if (line.startsWith("MemTotal:"))
                        break;

                if (line != null) { // result in bytes
                    line = line.substring("MemTotal:".length()).trim();
                    // Upper-casing matches the unit whatever its case. For "MemTotal:  3915172 kB"
                    // the text before " KB" is 3915172, which gives 3915172 * 1024 bytes.
                    final int endIndex = line.toUpperCase(Locale.ENGLISH).indexOf(" KB");
                    if (endIndex > 0) {
                        long memInfoKb = parseLongOrZero(line.substring(0, endIndex));
                        if (memInfoKb > 0)
                            result = memInfoKb * 1024;
                    }
                }

                reader.close();

            } catch (IOException ioe) {
            }
        }
        return result;
    }

    public static int getCpuCount() {
        int result = -1;
        try {

            final File possibleFile = new File("/sys/devices/system/cpu/possible");
            final File presentFile = new File("/sys/devices/system/cpu/present");

            String line = readFirstLine(possibleFile);
            // The file holds a range such as "0-7", which gives 8 cores.
            result = parseCpuRange(line);

            if (result == -1) {
                // if possible does not work, try present
                line = readFirstLine(presentFile);
                result = parseCpuRange(line);
            }

            // if present does not work either, try looking for files matching "cpu" + D

            if (result == -1) {
                final File[] files = new File("/sys/devices/system/cpu/").listFiles(cpuDirFilter);
                // listFiles returns null when the directory cannot be listed. The resulting
                // NullPointerException is caught below, and -1 is returned.
                result = files.length;
            }

        } catch (SecurityException | NullPointerException pe) {
        }
        return result;
    }

    public static int getMaxCpuFreq() {
        int result = -1;

        // The loop bound calls getCpuCount on every pass, so the sysfs count is read again each
        // time. A count of -1 skips the loop entirely.
        for (int i = 0; i < getCpuCount(); i++) {
            File file = new File(String.format(Locale.US, "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i));
            File fileAlternate = new File(String.format(Locale.US, "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_available_frequencies", i));

            int value = -1;
            if (file.exists()) {
                String maxFreqLine = readFirstLine(file);
                // cpuinfo_max_freq holds one number in kHz on its first line. A null line from
                // readFirstLine parses to 0 here.
                value = parseIntOrZero(maxFreqLine);
            } else if (fileAlternate.exists()) {
                String maxFreqLine = readFirstLine(fileAlternate);
                if (maxFreqLine != null) {
                    // This file lists every frequency the core supports, separated by spaces.
                    // Sorting puts the largest last, so "300000 1200000 960000" yields 1200000;
                    // tokens that do not parse become 0.
                    String[] frequencies = maxFreqLine.split(" ");
                    int[] frequenciesInt = parseIntArray(frequencies);
                    if (frequenciesInt.length > 0) {
                        Arrays.sort(frequenciesInt);
                        value = frequenciesInt[frequenciesInt.length - 1];
                    }
                }
            }
            // Keeps the highest value across cores, so cores at 1800000 and 2400000 give 2400000.
            if (value > result) result = value;
        }

        // if that didn't work, try reading /proc/cpuinfo

        if (result == -1) {
            // Reached only when no core produced a value above -1.
            File file = new File("/proc/cpuinfo");
            if (file.exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));

                    String line = null;
                    while ((line = reader.readLine()) != null)
                        if (line.startsWith("cpu MHz"))
                            break;

                    if (line != null) {
                        int mhzIndex = "cpu MHz".length();
                        // The whole MHz after the colon ("cpu MHz : 2596.146" gives 2596), times
                        // 1000 to match the kHz used by the sysfs files.
                        int value = parseIntOrZero(line.substring(mhzIndex).replace(":", "").trim().split("\\.")[0]) * 1000;
                        if (value > result) result = value;
                    }

                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }

        return result;
    }

    private static int parseCpuRange(String cpuRange) {
        if (cpuRange != null) {
            // Only a range starting at 0 qualifies. A lone "0" or a list such as "0-3,5" gives -1,
            // so the caller moves to its next source.
            if (cpuRange.matches("0-[\\d]+$")) {
                int last = Integer.valueOf(cpuRange.substring(2)).intValue();
                return last + 1;
            }
        }
        return -1;
    }

    private static String readFirstLine(File file) {
        String result = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // The result is null for an empty file. Any exception, including a missing file, also
            // leaves null.
            result = reader.readLine();
            reader.close();
        } catch (Exception e) {
        }
        return result;
    }

    private static int parseIntOrZero(String value) {
        try {
            // Integer.valueOf(null) also throws NumberFormatException, so a null line yields 0
            // too.
            return Integer.valueOf(value);
        } catch (NumberFormatException pe) {
        }
        return 0;
    }

    private static int[] parseIntArray(String[] strings) {
        if (strings == null) return null;

        int[] result = new int[strings.length];

        for (int i = 0; i < strings.length; i++) {
            int value = 0;
            try {
                // A token that does not parse stays 0 in its slot, keeping the array the same
                // length as the input.
                value = Integer.parseInt(strings[i]);
            } catch (NumberFormatException pe) {
            }
            result[i] = value;
        }
        return result;
    }

    private static long parseLongOrZero(String value) {
        try {
            // Malformed text gives 0, which readProcMemInfo treats as no result.
            return Long.valueOf(value);
        } catch (NumberFormatException pe) {
        }
        return 0L;
    }
}
