// Stand-in for the host platform (kd.bos): the metadata service, giving a form's metadata as the client draws it.
package kd.bos.service.metadata;

public interface MetadataService {
    String loadClientFormMeta(String formId);
}
