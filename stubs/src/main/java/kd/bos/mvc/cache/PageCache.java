// Stand-in for the platform's page cache implementation.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;

public class PageCache extends IPageCache {
}
