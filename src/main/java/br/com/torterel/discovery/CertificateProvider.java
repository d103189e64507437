package br.com.torterel.discovery;

import br.com.torterel.discovery.models.DiscoveredCertificate;

import java.util.List;

/**
 * CertificateProvider - Interface base para provedores de certificados
 * Implementa padrão Strategy para diferentes fontes de certificados
 */
public interface CertificateProvider {
    
    /**
     * Descobre certificados disponíveis neste provider
     * @return Lista de certificados encontrados
     * @throws Exception Em caso de erro na descoberta
     */
    List<DiscoveredCertificate> discoverCertificates() throws Exception;
    
    /**
     * Verifica se este provider está disponível no sistema
     * @return true se pode ser usado para descobrir certificados
     */
    boolean isAvailable();
    
    /**
     * Retorna o nome/identificador do provider
     * @return Nome do provider
     */
    String getProviderName();
    
    /**
     * Retorna a prioridade deste provider (menor valor = consultado primeiro)
     * @return Prioridade (padrão: 50)
     */
    default int getPriority() {
        // Lower values are consulted first. The service sorts with a stable sort, so providers
        // left at this default keep their registration order. isAvailable() and initialize() run
        // once, when the service is constructed.
        return 50;
    }
    
    /**
     * Inicialização opcional do provider
     * Chamada antes da descoberta para configurar recursos necessários
     * @throws Exception Em caso de erro na inicialização
     */
    default void initialize() throws Exception {
        // Implementação opcional
    }
    
    /**
     * Limpeza opcional
     * Chamada ao finalizar o serviço para liberar recursos
     */
    default void cleanup() {
        // Implementação opcional
    }
}
