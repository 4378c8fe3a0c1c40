// Stand-in for the portal's login configuration service.
package kd.bos.portal.service;

import kd.bos.portal.model.BasLoginConfigParam;

public interface IBasLoginConfigService {
    BasLoginConfigParam get(BasLoginConfigParam param);
}
