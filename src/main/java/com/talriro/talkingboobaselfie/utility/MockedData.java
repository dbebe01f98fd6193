/*
 * Builds sample banner and button data for testing by parsing fixed INI text with ini4j and
 * passing the sections to the model factories. Both methods return real data only when
 * BuildConfiguration.isTestingModeAllowed is true; otherwise the banner comes back null and the
 * button list empty. An IOException is printed and swallowed, and it gives the same null or empty
 * result.
 */
package com.talriro.talkingboobaselfie.utility;

import com.talriro.talkingboobaselfie.dev.BuildConfiguration;
import com.talriro.talkingboobaselfie.model.Banner;
import com.talriro.talkingboobaselfie.model.ButtonData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.ini4j.Ini;

public class MockedData {

    @Nullable
    public static Banner generateTestBanner() {
        if (!BuildConfiguration.isTestingModeAllowed) {
            return null;
        }

        try {
            String testData = "image_url = http://beta.promo-server.example/server_structure/selfie/test/cross-promo-banner.png\n" +
                    "show_banner = 0\n" +
                     "url = http://cartoon-tv.example/CandyShow\n" +
                     "color = #0000FF\n";

            InputStream stream = new ByteArrayInputStream(testData.getBytes());
            Ini ini = new Ini();
            // The banner text has no section header, so the global section must be enabled before
            // load for its keys to be read; multi-option lets a repeated key keep all its values.
            ini.getConfig().setGlobalSection(true);
            ini.getConfig().setMultiOption(true);
            ini.load(stream);

            // Keys are read from the section named by the config's global section name, which is
            // the one that received the header-less lines.
            Ini.Section globalSection = ini.get(ini.getConfig().getGlobalSectionName());
            return Banner.fromSection(globalSection);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<ButtonData> generateTestButtons() {
        List<ButtonData> result = new ArrayList<>();

        if (!BuildConfiguration.isTestingModeAllowed) {
            return result;
        }

        try {
            String testData = "[Button 15]\n" +
                    "src_left = 0\n" +
                    "src_top = 0\n" +
                    "left = 60\n" +
                    "top = 1546\n" +
                    "width = 144\n" +
                    "height = 144\n" +
                    "action = link:http://www.cartoon-tv.example/CandyShow\n" +
                    "admob = 0\n" +
                    "anchor = bottom\n" +
                    "[Button 16]\n" +
                    "src_left = 0\n" +
                    "src_top = 0\n" +
                    "left = 60\n" +
                    "top = 1346\n" +
                    "width = 144\n" +
                    "height = 144\n" +
                    "action = link:https://google.com\n" +
                    "admob = 0\n" +
                    "anchor = bottom";

            InputStream stream = new ByteArrayInputStream(testData.getBytes());
            Ini ini = new Ini();

            // The default config is used here, since every line sits under a [Button N] header;
            // each header becomes one ButtonData named after it, e.g. "Button 15", added in keySet
            // order.
            ini.load(stream);
            for (String sectionName : ini.keySet()) {
                ButtonData button = ButtonData.fromSection(ini.get(sectionName));
                button.setName(sectionName);
                result.add(button);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
