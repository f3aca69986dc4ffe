// Android host stand-in (Robolectric shadow): Fresco's native image code can't load under
// Robolectric, so the pipeline uses its Java code paths.
package host;

import com.facebook.imagepipeline.core.ImagePipelineExperiments;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImagePipelineExperiments.class)
public class ShadowImagePipelineExperiments {
    @Implementation
    protected boolean isNativeCodeDisabled() {
        // Fixed, whatever the pipeline config asks for.
        return true;
    }
}
