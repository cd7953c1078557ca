/*
 * Checks two parts of model upload on real files in a temporary folder: item generation from a
 * folder of VRML files, and reorganising one VRML file together with the media it references. Each
 * test writes tiny inputs, runs the code once and then inspects the folders and rewritten VRML it
 * leaves behind.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.database.modeldb.FileOrganizer;

/** A model bank item made from a textured VRML file carries its textures where its file names them. */
class ModelbankGeneratorTest {

	@Test
	void itemFolderHoldsModelIconAttributesAndTextures(@TempDir Path dir) throws Exception {
		// The model sits one folder below the root given to the generator, yet its item is
		// expected directly under out and named after the file without its extension.
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		// A 4 by 4 image is enough, since the test only checks that the texture is carried along
		// and that the rewritten url reaches it.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", src.resolve("tex.png").toFile());
		Files.writeString(src.resolve("crate.wrl"), "#VRML V2.0 utf8\nShape { appearance Appearance { material Material { }"
				+ " texture ImageTexture { url \"tex.png\" } } geometry Box { size 0.2 0.4 0.2 } }\n");

		new ModelbankGenerator(90).createItemsForWRL(dir.resolve("src").toString(), dir.resolve("out").toString(), "tester");

		Path item = dir.resolve("out/crate");
		assertTrue(Files.exists(item.resolve("CREATE_ITEM_TAG")));
		String attributes = Files.readString(item.resolve("1/CREATE_ITEM_ATTRIBUTES"));
		// A box is 6 faces of 2 triangles each, hence 12 triangles; the owner is the name passed
		// to the generator, on its own line between the tags.
		assertTrue(attributes.contains("<owner>\ntester\n</owner>") && attributes.contains("12 triangles"), attributes);
		// the icon shows the (black) model, small as it is
		BufferedImage icon = ImageIO.read(item.resolve("1/crate/crate.jpg").toFile());
		// Counts pixels whose red, green and blue are each below 32, because the mask keeps only
		// the top three bits of each channel; more than 100 such pixels means a sizeable dark area
		// was drawn.
		assertTrue(IntStream.range(0, icon.getWidth() * icon.getHeight())
				.filter(i -> (icon.getRGB(i % icon.getWidth(), i / icon.getWidth()) & 0xe0e0e0) == 0).count() > 100);
		Matcher url = Pattern.compile("url \"([^\"]+)\"").matcher(Files.readString(item.resolve("1/crate/crate.wrl")));
		assertTrue(url.find());
		// The rewritten url may point anywhere, but it must resolve from the copied model's folder
		// to a file that exists.
		assertTrue(Files.exists(item.resolve("1/crate").resolve(url.group(1))), url.group(1));
	}

	@Test
	void organizedUploadCopiesListedUrlsAndKeepsOtherStrings(@TempDir Path dir) throws Exception {
		// The media files only need to exist; their one-byte contents keep them distinct.
		Files.write(dir.resolve("a.png"), new byte[] {1});
		Files.write(dir.resolve("b.png"), new byte[] {2});
		Files.write(dir.resolve("s.wav"), new byte[] {3});
		Files.writeString(dir.resolve("m.wrl"), "#VRML V2.0 utf8\nShape { appearance Appearance { texture ImageTexture { url [ \"a.png\", \"b.png\" ] } } }\n"
				+ "Sound { source AudioClip { url [ \"s.wav\" ] description \"alarm\" } }\n");

		assertTrue(new FileOrganizer().organizeVRMLFile(dir.resolve("m.wrl").toString(), dir.resolve("out").toString()));
		String wrl = Files.readString(dir.resolve("out/m/m.wrl"));
		// b.png is the second entry of a url list, so entries after the first are rewritten too;
		// description is a quoted string outside any url and must come out unchanged.
		assertTrue(wrl.contains("\"textures/b.png\"") && wrl.contains("description \"alarm\""), wrl);
		assertTrue(Files.exists(dir.resolve("out/m/textures/b.png")));
	}
}
