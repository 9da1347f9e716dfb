/*
 * Builds a firmware package by fetching its metadata and its content from the backend as two
 * requests. It then joins both results into one FirmwarePackage.
 */
package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest.HttpMethod;
import net.dalsalix.mc.model.FirmwarePackage;

public class FirmwareRepositoryImpl implements FirmwareManager {
  private final ApiUrls urlBuilder;
  private final RequestSender requestClient;
  
  public FirmwareRepositoryImpl(ApiUrls apiUrls, RequestSender requestClient) {
    this.urlBuilder = apiUrls;
    this.requestClient = requestClient;
  }
  
  /**
   * Relies on Async.allOf keeping argument order: index 0 is the FirmwareInfo and index 1 the
   * FirmwareContent. A list shorter than two would throw IndexOutOfBoundsException.
   */
  private static FirmwarePackage toFirmwarePackage(List data) {
    FirmwarePackage.FirmwareInfo first = (FirmwarePackage.FirmwareInfo) data.get(0);
    FirmwarePackage.FirmwareContent second = (FirmwarePackage.FirmwareContent) data.get(1);
    return new FirmwarePackage(first, second);
  }
  
  @Override
  public Promise<FirmwarePackage> fetchFirmwarePackage(String ownerId, String firmwareIntId, CancellationToken cancellationToken) {
    
    String firmwareUrl = this.urlBuilder.firmwareUrl(firmwareIntId);
    // Metadata comes from a GET on firmwareUrl, which is built from the firmware id alone.
    Promise<FirmwarePackage.FirmwareInfo> firmwareInfo =
        this.requestClient.sendRequest(firmwareUrl, HttpMethod.GET, null, FirmwarePackage.FirmwareInfo.class, cancellationToken);
    
    String firmwarePackageUrl = this.urlBuilder.firmwarePackageUrl(ownerId, firmwareIntId);
    // Content is fetched with a POST that has no body, to a URL built from both the owner id and
    // the firmware id. Both requests share the caller's cancellation token.
    Promise<FirmwarePackage.FirmwareContent> firmwareContent =
        this.requestClient.sendRequest(firmwarePackageUrl, HttpMethod.POST, null, FirmwarePackage.FirmwareContent.class, cancellationToken);
        
    // The combined promise resolves only after both requests have, and toFirmwarePackage then
    // pairs their results.
    return Async.allOf(firmwareInfo, firmwareContent)
        .then((List d) -> toFirmwarePackage(d));
  }
}
