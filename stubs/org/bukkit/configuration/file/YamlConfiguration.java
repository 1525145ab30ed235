// Stand-in for Bukkit's YamlConfiguration: a FileConfiguration read and written as YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
	private static final Tag ITEM = new Tag("!item");

	// An ItemStack is written as "!item <TYPE> <amount>" and read back as an ItemStack.
	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Representer representer = new Representer(options) {
			{
				// Bukkit writes an ItemStack as a map tagged with its class and fields; this
				// stub's scalar keeps only type and amount.
				representers.put(ItemStack.class, data -> representScalar(ITEM, ((ItemStack) data).getType() + " " + ((ItemStack) data).getAmount()));
			}
		};
		Constructor constructor = new Constructor(new LoaderOptions()) {
			{
				yamlConstructors.put(ITEM, new AbstractConstruct() {
					public Object construct(Node node) {
						String[] item = constructScalar((ScalarNode) node).split(" ");
						return new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1]));
					}
				});
			}
		};
		return new Yaml(constructor, representer, options);
	}

	public String saveToString() {
		return yaml().dump(root);
	}

	public static YamlConfiguration loadConfiguration(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return loadConfiguration(in);
		} catch (IOException e) {
			return new YamlConfiguration();
		}
	}

	public static YamlConfiguration loadConfiguration(InputStream in) {
		YamlConfiguration configuration = new YamlConfiguration();
		Map<String, Object> values = yaml().load(in);
		if (values != null) {
			configuration.root.putAll(values);
		}
		return configuration;
	}
}
