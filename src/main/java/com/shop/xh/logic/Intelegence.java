/*
 * Makes sure a Version.txt file exists under the external storage directory joined with
 * ConstValue.ROOT_PATH, and seeds a new one with the single character 0. An existing file is left
 * untouched. Every I/O failure is only printed, so the caller gets no signal that creation or
 * writing failed.
 */
package com.shop.xh.logic;

import android.os.Environment;

import com.shop.xh.common.ConstValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Intelegence {
    private void fileExists(){
        // The parts are joined as plain strings and no separator is added, so ROOT_PATH must
        // supply its own leading and trailing slashes.
        File versionFile = new File(android.os.Environment.getExternalStorageDirectory()
            + ConstValue.ROOT_PATH + "Version.txt");
        if(!versionFile.exists()){
            BufferedWriter writers = null;
            try{
                versionFile.createNewFile();
                // The file did not exist a moment ago, so even though the stream opens in append
                // mode, the file ends up holding just 0.
                writers = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(versionFile, true), "UTF-8"));
                writers.append("0");
                writers.flush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // writers stays null if creation or opening threw, so close is only tried on a
                // stream that was actually built.
                if (writers != null) {
                    try {
                        writers.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
