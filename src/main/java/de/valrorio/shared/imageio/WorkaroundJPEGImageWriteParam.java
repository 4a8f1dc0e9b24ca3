package de.valrorio.shared.imageio;

import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

/** JPEGImageWriteParam that returns a remapped compression quality. */
public class WorkaroundJPEGImageWriteParam extends JPEGImageWriteParam {
    public WorkaroundJPEGImageWriteParam() {
	// No locale is used for the descriptions.
	super(null);
    }


    /**
     * Remaps the stored compression quality; a quality of 0 is treated as 0.01.
     * @return the remapped compression quality
     */
     public float getCompressionQuality() {
	 // The stored compressionQuality stays unchanged; only the returned value is remapped.
	 float cq = compressionQuality;
	 if(cq == 0.f) cq = 0.01f;
	 // Below 0.5 the result is 1/q, otherwise 4 - 4q, and both meet at 2 for q = 0.5. Examples:
	 // 0.25 gives 4, 1.0 gives 0, and 0 becomes 0.01, which gives 100.
	 if (cq < 0.5f) {
	     cq = 0.5f/cq;
	 } else {
	     cq = 2.0f - (2.0f*cq);
	 }
	 return 2.0f*cq;
    }

}
