/*
 * Tests the storage services within an app name made unique per test. The main test creates
 * folders, uploads a local temp file, fetches it by id or by app and path, and lists with and
 * without an extra-property filter. It then copies the file to another folder and deletes by path
 * and by id; another test writes a properties file. Fetched content arrives Base64-encoded and is
 * decoded as UTF-8 for comparison. Two tests check the error branch: one for a path that does not
 * exist, one for a local file that cannot be read.
 */
package soa.api.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.pelmerex.GeoQTest;

public class StorageTest extends GeoQTest {

	/**
	 * Returns the node at the path together with its children. When extra is given, the test
	 * expects only children whose extra properties match it.
	 */
	private static Node list(String app, String path, String extra) throws Exception {
		Outcome o = new Outcome();
		Storage_ListService.NewInstance.getInputData().setAppname(app).setPath(path).setExtra(extra)
				.execute(auth(), o);
		return o.<Storage_ListService.ParametersOut>ok().getMessage().getData();
	}

	@Test
	public void folderUploadGetListCopyDelete() throws Exception {
		loginAsApplication();
		String app = "st-" + UUID.randomUUID();

		Outcome folder = new Outcome();
		// A non-ASCII folder name checks that paths round-trip unchanged through create, upload,
		// get, list, copy and delete.
		Storage_CreateFolderService.NewInstance.getInputData().setAppname(app).setPath("/фото").setFileFolderType("folder")
				.setExtra("[{\"name\":\"owner\",\"value\":\"ann\"}]").execute(auth(), folder);
		String folderId = folder.<Storage_CreateFolderService.ParametersOut>ok().getMessage().getData().getResourceId();
		Outcome other = new Outcome();
		Storage_CreateFolderService.NewInstance.getInputData().setAppname(app).setPath("/copies")
				.execute(auth(), other);
		other.<Storage_CreateFolderService.ParametersOut>ok();

		File file = File.createTempFile("note", ".txt");
		Files.write(file.toPath(), "hello storage".getBytes(StandardCharsets.UTF_8));
		Outcome upload = new Outcome();
		Storage_UploadFileService.NewInstance.getInputData().setAppname(app).setPath("/фото")
				.setExtra("[{\"name\":\"kind\",\"value\":\"note\"}]").execute(auth(), file, upload);
		String fileId = upload.<Storage_UploadFileService.ParametersOut>ok().getMessage().getData().getResourceId();

		Outcome get = new Outcome();
		Storage_GetFileService.NewInstance.getInputData().setResourceId(fileId)
				.execute(auth(), get);
		Node got = get.<Storage_GetFileService.ParametersOut>ok().getMessage().getData();
		assertEquals("/фото/" + file.getName(), got.getPath());
		assertEquals("hello storage", new String(Base64.getDecoder().decode(got.getContent()), StandardCharsets.UTF_8));

		Node root = list(app, "/", null);
		// The root holds exactly the two folders just created.
		assertEquals(2, root.getChildren().size());
		Node docs = list(app, "/фото", null);
		// Listing a folder path answers the folder node itself, with the id returned at creation.
		assertEquals(folderId, docs.getResourceId());
		assertEquals(List.of(file.getName()), each(docs.getChildren(), Node::getName));
		// Filtering by kind=photo finds nothing, since the uploaded file was tagged kind=note.
		assertEquals(0, list(app, "/фото", "[{\"name\":\"kind\",\"value\":\"photo\"}]").getChildren().size());

		Outcome copy = new Outcome();
		// Copies the file into /copies. The copy gets its own id and is fetched back by app and
		// path with identical content.
		Storage_AddFileToFolderService.NewInstance.getInputData().setAppname(app).setFromPath("/фото/" + file.getName())
				.setToPath("/copies").execute(auth(), copy);
		String copyId = copy.<Storage_AddFileToFolderService.ParametersOut>ok().getMessage().getData().get(0).getResourceId();
		Outcome getCopy = new Outcome();
		Storage_GetFileService.NewInstance.getInputData().setAppname(app).setPath("/copies/" + file.getName())
				.execute(auth(), getCopy);
		Node copied = getCopy.<Storage_GetFileService.ParametersOut>ok().getMessage().getData();
		assertEquals(copyId, copied.getResourceId());
		assertEquals(got.getContent(), copied.getContent());

		Outcome delete = new Outcome();
		Storage_DeleteFileService.NewInstance.getInputData().setAppname(app).setPath("/фото")
				.execute(auth(), delete);
		// Deleting the folder by path reports two removed nodes, the folder and the file inside
		// it, leaving only copies at the root.
		assertEquals(2, delete.<Storage_DeleteFileService.ParametersOut>ok().getMessage().getData().size());
		assertEquals(List.of("copies"), each(list(app, "/", null).getChildren(), Node::getName));
		Outcome deleteCopy = new Outcome();
		Storage_DeleteFileService.NewInstance.getInputData().setResourceId(copyId)
				.execute(auth(), deleteCopy);
		assertEquals(copyId, deleteCopy.<Storage_DeleteFileService.ParametersOut>ok().getMessage().getData().get(0).getResourceId());
		assertEquals(0, list(app, "/copies", null).getChildren().size());
		// Removes the local temp file.
		file.delete();
	}

	@Test
	public void addPropertiesFile() throws Exception {
		loginAsApplication();
		String app = "sp-" + UUID.randomUUID();
		Outcome add = new Outcome();
		Storage_AddPropertiesFileService.NewInstance.getInputData().setAppname(app).setPath("/conf/app.properties")
				.setExtra("[{\"name\":\"color\",\"value\":\"blue\"}]").execute(auth(), add);
		// The add reply is a list, and its first entry is the new file.
		String id = add.<Storage_AddPropertiesFileService.ParametersOut>ok().getMessage().getData().get(0).getResourceId();
		Outcome get = new Outcome();
		Storage_GetFileService.NewInstance.getInputData().setResourceId(id).execute(auth(), get);
		String text = new String(Base64.getDecoder().decode(
				get.<Storage_GetFileService.ParametersOut>ok().getMessage().getData().getContent()), StandardCharsets.UTF_8);
		// Lines starting with # are dropped, leaving only the stored property as key=value.
		assertEquals(List.of("color=blue"), text.lines().filter(l -> !l.startsWith("#")).toList());
	}

	@Test
	public void getFileOfUnknownPathIsAnError() throws Exception {
		loginAsApplication();
		Outcome get = new Outcome();
		Storage_GetFileService.NewInstance.getInputData().setAppname("st-" + UUID.randomUUID()).setPath("/none.txt")
				.execute(auth(), get);
		// A fetch of a missing path ends in error code "1404" with no success value.
		assertEquals("1404", get.await().error.getCode());
		assertNull(get.success);
	}

	@Test
	public void uploadOfAFileThatCannotBeReadIsAnError() throws Exception {
		loginAsApplication();
		Outcome upload = new Outcome();
		Storage_UploadFileService.NewInstance.getInputData().setAppname("st-" + UUID.randomUUID()).setPath("/")
				.execute(auth(), new File("no-such-file.txt"), upload);
		// An unreadable local file ends with the error message "ERROR" and no success value.
		assertEquals("ERROR", upload.await().error.getMessage());
		assertNull(upload.success);
	}
}
