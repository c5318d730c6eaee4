// Stand-in for webMethods Integration Server: runs the services named as arguments at start, then
// each line "folder:service name=value ..." of standard input ("name=@file" gives the file's bytes).
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Server {

    public static void main(String[] args) throws Exception {
        for (String service : args) {
            run(service);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                run(line.trim());
            }
        }
    }

    private static void run(String line) {
        try {
            String[] words = line.split("\\s+");
            IData pipeline = IDataFactory.create();
            IDataCursor cursor = pipeline.getCursor();
            for (int i = 1; i < words.length; i++) {
                String[] field = words[i].split("=", 2);
                IDataUtil.put(cursor, field[0], field[1].startsWith("@")
                        ? Files.readAllBytes(Paths.get(field[1].substring(1))) : field[1]);
            }
            String[] name = words[0].split(":", 2);
            System.out.println(Service.doInvoke(name[0], name[1], pipeline));
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }
}
