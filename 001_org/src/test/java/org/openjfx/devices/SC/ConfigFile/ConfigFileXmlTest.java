package org.openjfx.devices.SC.ConfigFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.xml.LodiXStream;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

/** SC config files saved and loaded with the aliases ShiftCommander, SCOperator and ShiftCommanderController set. */
class ConfigFileXmlTest {

	/** The aliases of ShiftCommanderController's open button (a superset of the save aliases). */
	private static LodiXStream xstream() {
		LodiXStream xstream = new LodiXStream(new String[] { "org.openjfx.devices.SC.ConfigFile.**" });
		xstream.alias("configFile", ConfigFile.class);
		xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
		xstream.alias("dimmValue", ConfigDimmValue.class);
		xstream.alias("command", ConfigCommandNode.class);
		xstream.alias("scOperator", ConfigScOperator.class);
		xstream.aliasField("network", ConfigFile.class, "configNetwork");
		xstream.aliasField("bus", ConfigFile.class, "configBus");
		xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
		xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
		xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
		xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
		xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
		xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");
		return xstream;
	}

	/** Written as the save methods do: XML declaration, then the marshalled data. */
	private static File save(Object config, File file) throws Exception {
		StringWriter writer = new StringWriter();
		xstream().marshal(config, new PrettyPrintWriter(writer));
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + writer,
				StandardCharsets.UTF_8);
		return file;
	}

	private static <T> ArrayList<T> list(List<T> items) {
		return new ArrayList<>(items);
	}

	@Test
	void commanderConfigLoadsBackEqual(@TempDir Path dir) throws Exception {
		ConfigFile config = new ConfigFile();
		config.setCommanderVersion("2.1");
		config.setConfigNetwork(new ConfigNetwork("Commander", "192.168.0.20", "255.255.255.0", "192.168.0.1", 11092,
				"00:11:22:33:44:55", false));
		config.setConfigBus(new ConfigBus((byte) 3, 4, 10, (byte) 200, (byte) 1));
		config.setListOfCommandNodes(list(List.of(new ConfigCommandNode("Signal A", 0, 4, 2, 5),
				new ConfigCommandNode("Weiche", 1, 20, 7, 0))));
		config.setListOfScOperators1(list(List.of(new ConfigScOperator("", SCOperator.OpType.SC16SDFL, 0, 16))));
		config.setListOfScOperators2(list(List.of(new ConfigScOperator("Hof", SCOperator.OpType.SC4WDFW, 16, 4))));
		config.setListOfDimmValues(list(List.of(new ConfigDimmValue((byte) 0), new ConfigDimmValue((byte) -1))));

		File file = save(config, dir.resolve("commander.xml").toFile());
		String xml = Files.readString(file.toPath());
		assertTrue(xml.contains("<configFile>") && xml.contains("<network>") && xml.contains("<bus1>")
				&& xml.contains("<commandList>") && xml.contains("<dimmValue>"), xml);
		assertEquals(config, xstream().fromXML(file));
	}

	@Test
	void operatorConfigLoadsBackEqual(@TempDir Path dir) throws Exception {
		ConfigScOperatorFile config = new ConfigScOperatorFile();
		config.setScOperator(new ConfigScOperator("Bahnhof", SCOperator.OpType.SC2SDFSM, 0, 2));
		config.setListOfCommandNodes(list(List.of(new ConfigCommandNode("Licht", 3, 1, 4, 2))));
		config.setListOfDimmValues(list(List.of(new ConfigDimmValue((byte) 100), new ConfigDimmValue((byte) 50))));

		File file = save(config, dir.resolve("operator.xml").toFile());
		assertEquals(config, xstream().fromXML(file));
	}
}
